/*
 * Hosts a single-page web UI from bundled assets in a WebView and connects it to Android features:
 * file and photo picking, backup export, speech recognition, text-to-speech, license activation,
 * deep-link codes and label printing. The page calls four JavaScript interfaces, and most of their
 * methods move to the UI thread, start an intent or a background thread, and answer by evaluating
 * a window.* callback in the page, usually only while the WebView still shows HOME. Request codes
 * link each startActivityForResult call to its branch in onActivityResult, and fields such as
 * fileCallback, pendingBackup, commandToken and pendingSpeech carry one outstanding operation
 * across that round trip. Lifecycle methods gate delivery: voice results and speech wait for
 * activityVisible, codes wait for uiIsReady, and onDestroy cancels pending callbacks and destroys
 * both WebViews.
 */
package com.evtavio.dove;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class MainActivity extends Activity {

  /**
   * Request codes that route results in onActivityResult and onRequestPermissionsResult; each must
   * be distinct.
   */
  private static final int PICK_FILE = 100;
  private static final int SAVE_BACKUP = 101;
  private static final int DICTATE = 102;
  private static final int CAMERA_PERMISSION = 103;
  private static final int VOICE_COMMAND = 104;
  /**
   * Virtual host served entirely by shouldInterceptRequest from the APK assets; HOME is the only
   * page the main WebView may navigate to, and most bridge methods check web.getUrl() against it.
   */
  private static final String HOST = "appassets.androidplatform.net";
  private static final String HOME = "https://" + HOST + "/assets/index.html";
  private WebView web;
  private WebView labelWeb;
  /**
   * The page's pending file-chooser callback; it is answered with null before being replaced or on
   * destroy, so the page is never left waiting.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * Output URI handed to the camera app; used as the picked file when the chooser result carries
   * no URI of its own.
   */
  private Uri cameraUri;
  /**
   * Backup JSON held between ACTION_CREATE_DOCUMENT and its result; while non-null, a second
   * export is refused.
   */
  private String pendingBackup;
  private PrintJob labelJob;
  /**
   * WebView camera request parked while the runtime permission dialog is shown; at most one is
   * kept.
   */
  private PermissionRequest pendingCameraPermission;
  private LicenseManager licenses;
  /**
   * Deep-link URI string waiting until the page reports readiness through uiReady.
   */
  private String pendingCode;
  private boolean uiIsReady;
  /**
   * True while a speech recognizer activity is open; dictation and voice commands share it, so
   * only one can run.
   */
  private boolean voicePending;
  private boolean activityVisible;
  private boolean activityDestroyed;
  /**
   * commandToken identifies the open voice command; the three commandReturn fields hold its result
   * until deliverVoiceCommand can hand it to a visible HOME page.
   */
  private String commandToken;
  private String commandReturnToken;
  private String commandReturnText;
  private String commandReturnMessage;
  /**
   * Text-to-speech engine, created lazily by speakAnswer; speakerStarting marks an init in
   * progress and speakerReady a usable Italian voice.
   */
  private TextToSpeech speaker;
  private boolean speakerReady;
  private boolean speakerStarting;
  /**
   * pendingSpeech and pendingSpeechToken queue one answer until the engine is ready; speakingToken
   * is the utterance now playing and filters progress callbacks.
   */
  private String pendingSpeech;
  private String pendingSpeechToken;
  private String speakingToken;
  /**
   * Second license source; its status JSON "active" flag counts as licensed through currentActive.
   */
  private LicenseBridge currentLicense;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    licenses = new LicenseManager(this);
    getWindow().setStatusBarColor(Color.WHITE);
    getWindow().setNavigationBarColor(0xFFF3F5FA);
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    // Removes stale camera captures left in the cache by earlier sessions.
    cleanupPhotos();

    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.WHITE);
    // Pad the root by the system bars so the page never draws under them.
    root.setOnApplyWindowInsetsListener((v, insets) -> {
      v.setPadding(insets.getSystemWindowInsetLeft(),
          insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(),
          insets.getSystemWindowInsetBottom());
      return insets.consumeSystemWindowInsets();
    });
    web = new WebView(this);
    web.setBackgroundColor(0xFFF3F5FA);
    root.addView(web, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Triggers the listener above once the root is attached.
    root.requestApplyInsets();
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // No file access and no cross-origin file access; shouldInterceptRequest answers every
    // request, with a 403 for anything it does not list.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setAllowFileAccessFromFileURLs(false);
    settings.setAllowUniversalAccessFromFileURLs(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setBlockNetworkLoads(true);
    settings.setSupportMultipleWindows(false);
    settings.setMediaPlaybackRequiresUserGesture(true);
    // Each bridge is exposed under its own window name; onDestroy removes all four by the same
    // names.
    web.addJavascriptInterface(new BackupBridge(), "AndroidBackup");
    web.addJavascriptInterface(new FeatureBridge(), "AndroidFeatures");
    currentLicense = new LicenseBridge(this, web);
    web.addJavascriptInterface(currentLicense, "MemoraLicense");
    web.addJavascriptInterface(new RestoredLicenseBridge(), "AndroidLicense");
    // A code arriving with the launch intent is only stored here; it reaches the page after
    // uiReady.
    captureCode(getIntent());
    // Remote debugging of page content is enabled only in debug builds.
    WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
    web.setWebViewClient(new WebViewClient() {
      @Override public WebResourceResponse shouldInterceptRequest(WebView view,
          WebResourceRequest request) {
        // index.html is served with a Content-Security-Policy header that permits only inline
        // script and style, same-origin images and fonts, data and blob images, blob media, and no
        // network connections.
        Uri uri = request.getUrl();
        if ("https".equals(uri.getScheme()) && HOST.equals(uri.getHost()) &&
            "/assets/index.html".equals(uri.getPath()) &&
            "GET".equals(request.getMethod())) {
          try {
            return new WebResourceResponse("text/html", "UTF-8", 200, "OK",
                Collections.singletonMap("Content-Security-Policy", "default-src 'none'; " +
                "script-src 'unsafe-inline'; style-src 'unsafe-inline'; " +
                "img-src 'self' data: blob:; font-src 'self'; media-src blob:; " +
                "connect-src 'none'; base-uri 'none'; form-action 'none'"),
                getAssets().open("index.html"));
          } catch (IOException ignored) {
            // A missing asset becomes an empty 403 rather than a WebView error page.
            return blocked();
          }
        }
        // Second allow-list: one image and three fonts, mapped by stripping "/assets/", so
        // "/assets/memora-mono.ttf" opens asset "memora-mono.ttf"; any other path, method, scheme,
        // host or an explicit port falls through to 403.
        String path = uri.getPath();
        if ("https".equals(uri.getScheme()) &&
            HOST.equals(uri.getHost()) && uri.getPort() == -1 &&
            "GET".equals(request.getMethod())) {
          String mime = "/assets/memora-guide.png".equals(path) ? "image/png"
              : ("/assets/memora-sans.ttf".equals(path) ||
              "/assets/memora-sans-bold.ttf".equals(path) ||
              "/assets/memora-mono.ttf".equals(path) ? "font/ttf" : null);
          if (mime != null) {
            try {
              return new WebResourceResponse(mime, null,
                  getAssets().open(path.substring("/assets/".length())));
            } catch (IOException ignored) {}
          }
        }
        return blocked();
      }
      @Override public void onPageFinished(WebView view, String url) {
        // Each time HOME finishes loading, a renewal is started if the license manager says one is
        // due.
        if (HOME.equals(url) && licenses.shouldRenew()) requestRestoredLicense(null);
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so the WebView cannot leave HOME.
        return !HOME.equals(request.getUrl().toString());
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      // Grants only a request for exactly one resource, video capture, from the HOME origin while
      // HOME is shown. Without the OS camera permission, the request is parked and the permission
      // is asked for; an older parked request is denied first so only one waits.
      @Override public void onPermissionRequest(PermissionRequest request) {
        runOnUiThread(() -> {
          Uri origin = request.getOrigin();
          boolean camera = request.getResources().length == 1 &&
              PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(request.getResources()[0]);
          if (web == null || !HOME.equals(web.getUrl()) || !"https".equals(origin.getScheme()) ||
              !HOST.equals(origin.getHost()) || origin.getPort() != -1 || !camera) {
            request.deny();
            return;
          }
          if (checkSelfPermission(android.Manifest.permission.CAMERA) ==
              PackageManager.PERMISSION_GRANTED) {
            request.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            return;
          }
          if (pendingCameraPermission != null) pendingCameraPermission.deny();
          pendingCameraPermission = request;
          requestPermissions(new String[]{android.Manifest.permission.CAMERA},
              CAMERA_PERMISSION);
        });
      }
      // Drops the parked request only if it is the one the WebView withdrew.
      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        runOnUiThread(() -> {
          if (pendingCameraPermission == request) pendingCameraPermission = null;
        });
      }
      // Accept types decide the mode: any "image/" type shows an image picker plus, when a camera
      // app exists, a capture option writing to a fresh content URI; otherwise a JSON document
      // picker opens. Returning true means this activity will answer the callback.
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                  FileChooserParams params) {
        // Answer any earlier unanswered chooser with null before taking the new one.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        cameraUri = null;
        boolean image = false;
        for (String type : params.getAcceptTypes()) if (type.startsWith("image/")) image = true;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(image ? "image/*" : "application/json");
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(pick,
            image ? "Aggiungi una foto" : "Scegli il backup Memora");
        if (image) {
          Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          if (capture.resolveActivity(getPackageManager()) != null) {
            File folder = new File(getCacheDir(), "camera");
            // The cache camera folder must exist before a capture URI inside the photos provider
            // is handed out.
            if (folder.exists() || folder.mkdirs()) {
              String name = "capture-" + UUID.randomUUID() + ".jpg";
              cameraUri = Uri.parse("content://com.evtavio.dove.photos/" + name);
              capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
              capture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                  Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
              // ClipData carries the URI so the read and write grant flags apply to the camera
              // app.
              capture.setClipData(ClipData.newRawUri("Foto", cameraUri));
              chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
            }
          }
        }
        try {
          startActivityForResult(chooser, PICK_FILE);
        } catch (ActivityNotFoundException notFound) {
          // With no app able to show the chooser, the page is answered at once with no file.
          fileCallback.onReceiveValue(null);
          fileCallback = null;
          toast("Nessuna app disponibile per scegliere il file.");
        }
        return true;
      }
    });
    web.loadUrl(HOME);
  }

  /**
   * Empty 403 used for every request that is not explicitly served.
   */
  private static WebResourceResponse blocked() {
    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Voice command: the result is stored in the commandReturn fields first, because
    // deliverVoiceCommand may hold it until onResume. Example: RESULT_OK with results ["apri
    // cucina"] gives text "apri cucina" and an empty message; a cancel gives empty text and the
    // cancel message.
    if (request == VOICE_COMMAND) {
      String token = commandToken;
      commandToken = null;
      voicePending = false;
      ArrayList<String> values = data == null ? null :
          data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      String knownText = result == Activity.RESULT_OK && values != null && !values.isEmpty() ? values.get(0) : "";
      commandReturnToken = token;
      commandReturnText = knownText;
      commandReturnMessage = knownText.isEmpty() ? "Ascolto annullato. Puoi riprovare o scrivere il comando." : "";
      deliverVoiceCommand();
    } else if (request == DICTATE) {
      voicePending = false;
      ArrayList<String> values = data == null ? null :
          data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
      String text = result == Activity.RESULT_OK && values != null && !values.isEmpty() ? values.get(0) : "";
      // Without PRO the text is dropped; the PRO message wins over the empty-result message.
      String payload = hasVoicePro() ? text : "";
      String error = !hasVoicePro() ? "La dettatura richiede Memora PRO." : text.isEmpty() ? "Dettatura annullata o non disponibile." : "";
      voiceFinished(payload, error);
    } else if (request == PICK_FILE) {
      Uri selected = null;
      if (result == Activity.RESULT_OK) {
        selected = data == null ? null : data.getData();
        if (selected == null && data != null && data.getClipData() != null &&
            data.getClipData().getItemCount() > 0) {
          selected = data.getClipData().getItemAt(0).getUri();
        }
        if (selected == null) selected = cameraUri;
        if (selected == null || !"content".equals(selected.getScheme())) selected = null;
      }
      if (fileCallback != null) {
        fileCallback.onReceiveValue(selected == null ? null : new Uri[] { selected });
        fileCallback = null;
      }
      cameraUri = null;
    } else if (request == SAVE_BACKUP) {
      String backup = pendingBackup;
      // Cleared before checking the result so a cancelled export never blocks the next one.
      pendingBackup = null;
      if (result != Activity.RESULT_OK || data == null || data.getData() == null || backup == null) {
        exportFinished(false, "Esportazione annullata.");
        return;
      }
      Uri destination = data.getData();
      // Written off the UI thread; mode "wt" truncates, so a shorter backup fully replaces an
      // older file.
      new Thread(() -> {
        try (OutputStream out = getContentResolver().openOutputStream(destination, "wt")) {
          if (out == null) throw new IOException("No output stream");
          out.write(backup.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | SecurityException error) {
          runOnUiThread(() -> exportFinished(false, "Backup non salvato. Scegli un’altra cartella."));
          return;
        }
        // Success is told only after close, where a storage provider may still fail to commit.
        runOnUiThread(() -> exportFinished(true, "Backup salvato con tutti i tuoi dati."));
      }, "dove-export").start();
    }
  }

  /**
   * JSONObject.quote turns each Java string into a quoted JavaScript string literal for the call.
   */
  private void voiceFinished(String text, String message) {
    if (web != null) {
      web.evaluateJavascript("window.voiceFinished && window.voiceFinished(" +
          JSONObject.quote(text) + ","+JSONObject.quote(message)+")", null);
    }
  }

  /**
   * Licensed if the license manager says so or the second bridge reports active; && binds tighter
   * than ||.
   */
  private boolean hasVoicePro(){return licenses!=null&&licenses.isLicensed()||currentActive();}

  /**
   * Waits until the activity is visible, alive and showing HOME; onResume calls it again, so a
   * result from the recognizer is delivered once and then cleared. The license is checked again at
   * delivery time.
   */
  private void deliverVoiceCommand() {
    if (!activityVisible || activityDestroyed || commandReturnToken == null || web == null ||
        !HOME.equals(web.getUrl())) return;
    String token = commandReturnToken;
    String text = commandReturnText;
    String message = commandReturnMessage;
    if (!hasVoicePro()) {
      text = "";
      message = "Memora Voce è inclusa nella versione PRO.";
    }
    commandReturnToken = null;
    commandReturnText = null;
    commandReturnMessage = null;
    web.evaluateJavascript("window.memoraVoiceResult && window.memoraVoiceResult(" +
        JSONObject.quote(token) + ","+JSONObject.quote(text)+","+JSONObject.quote(message)+")",
        null);
  }

  private void speechStatus(String token, String status, String message) {
    // A null token means nothing to report, so stopSpeech stays silent when nothing was speaking.
    if (web != null && token != null && HOME.equals(web.getUrl())) {
      web.evaluateJavascript("window.memoraSpeechStatus && window.memoraSpeechStatus(" +
          JSONObject.quote(token) + "," + JSONObject.quote(status) + "," +
          JSONObject.quote(message) + ")", null);
    }
  }

  /**
   * Clears both the queued and the playing answer; only a playing token is reported as "stopped".
   */
  private void stopSpeech() {
    pendingSpeech = null;
    pendingSpeechToken = null;
    String token = speakingToken;
    speakingToken = null;
    if (speaker != null) speaker.stop();
    speechStatus(token, "stopped", "");
  }

  /**
   * Moves the queued answer into speakingToken; the token doubles as utterance id, so progress
   * callbacks can be matched to it.
   */
  private void speakPending() {
    if (!speakerReady || speaker == null || pendingSpeech == null ||
        !activityVisible || activityDestroyed) return;
    String text = pendingSpeech;
    String token = pendingSpeechToken;
    pendingSpeech = null;
    pendingSpeechToken = null;
    if (!hasVoicePro()) {
      speechStatus(token, "error", "La risposta parlata richiede Memora PRO.");
      return;
    }
    speakingToken = token;
    if (speaker.speak(text, TextToSpeech.QUEUE_FLUSH, null, token) == TextToSpeech.ERROR) {
      speakingToken = null;
      speechStatus(token, "error", "Lettura non disponibile. La risposta resta sullo schermo.");
    }
  }

  /**
   * Accepts text of 1 to 2000 characters and a token of 1 to 80 characters from [a-zA-Z0-9_-]. A
   * new answer always replaces any queued or playing one. It is then spoken at once when ready,
   * left for the running init to pick up, or triggers a new engine, so two calls during init speak
   * only the second.
   */
  private void speakAnswer(String text, String token) {
    if (activityDestroyed || !activityVisible || web == null || !HOME.equals(web.getUrl()) ||
        text == null || text.isEmpty() || text.length() > 2000 || token == null ||
        !token.matches("[a-zA-Z0-9_-]{1,80}")) return;
    if (!hasVoicePro()) {
      stopSpeech();
      speechStatus(token, "error", "La risposta parlata richiede Memora PRO.");
      return;
    }
    stopSpeech();
    pendingSpeech = text;
    pendingSpeechToken = token;
    if (speakerReady) { speakPending(); return; }
    if (speakerStarting) return;
    speakerStarting = true;
    // Init result arrives off the UI thread and is moved back to it; a destroy in the meantime
    // leaves the engine alone.
    speaker = new TextToSpeech(this, status -> runOnUiThread(() -> {
      speakerStarting = false;
      if (activityDestroyed || speaker == null) return;
      boolean ready = false;
      if (status == TextToSpeech.SUCCESS) {
        try {
          java.util.Set<Voice> voices = speaker.getVoices();
          Voice best = null;
          if (voices != null) {
            for (Voice voice : voices) {
              // Picks the highest-quality Italian voice that needs no network and is not marked
              // not-installed; without one the engine counts as not ready.
              if ("it".equals(voice.getLocale().getLanguage()) &&
                  !voice.isNetworkConnectionRequired() &&
                  (voice.getFeatures() == null ||
                  !voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) &&
                  (best == null || voice.getQuality() > best.getQuality())) best = voice;
            }
            if (best != null) ready = speaker.setVoice(best) != TextToSpeech.ERROR;
          }
        } catch (RuntimeException ignored) { ready = false; }
      }
      speakerReady = ready;
      // On failure the queued answer gets an error and the engine is shut down and nulled, so the
      // next speakAnswer starts a fresh init.
      if (!ready) {
        String failed = pendingSpeechToken;
        pendingSpeech = null; pendingSpeechToken = null;
        speechStatus(failed, "error", "Installa una voce italiana offline nelle impostazioni di sintesi vocale Android. La risposta resta sullo schermo.");
        speaker.shutdown(); speaker = null; return;
      }
      speaker.setSpeechRate(0.96f);
      // Callbacks run on an engine thread; comparing with speakingToken ignores events from
      // utterances already stopped or replaced.
      speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
        @Override public void onStart(String id) {
          runOnUiThread(() -> { if (id.equals(speakingToken)) speechStatus(id, "speaking", ""); });
        }
        @Override public void onDone(String id) {
          runOnUiThread(() -> { if (id.equals(speakingToken)) { speakingToken = null; speechStatus(id, "done", ""); } });
        }
        @Override public void onError(String id) {
          runOnUiThread(() -> { if (id.equals(speakingToken)) { speakingToken = null;
            speechStatus(id, "error", "Lettura non disponibile. La risposta resta sullo schermo."); } });
        }
      });
      speakPending();
    }));
  }

  private void captureCode(Intent intent) {
    Uri data = intent == null ? null : intent.getData();
    if (data != null && "memora".equals(data.getScheme()) && "box".equals(data.getHost()) &&
        data.toString().length() <= 400) pendingCode = data.toString();
  }

  /**
   * Delivers the code once, only after the page has called uiReady.
   */
  private void deliverCode() {
    if (!uiIsReady || pendingCode == null || web == null) return;
    String code = pendingCode;
    pendingCode = null;
    web.evaluateJavascript("window.openMemoraCode && window.openMemoraCode(" +
        JSONObject.quote(code) + ")", null);
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    // A code arriving while running is delivered at once if the page is already ready.
    captureCode(intent);
    deliverCode();
  }

  /**
   * Any parse or call failure counts as inactive.
   */
  private boolean currentActive(){ try{return new JSONObject(currentLicense.status()).optBoolean("active");}catch(Exception e){return false;} }

  /**
   * state() answers on the bridge thread; the other methods move to the UI thread before touching
   * the activity.
   */
  private final class RestoredLicenseBridge {
    @JavascriptInterface public String state(){ return licenses.state(); }
    @JavascriptInterface public void activate(String code){ runOnUiThread(() -> requestRestoredLicense(code)); }
    @JavascriptInterface public void renew(){ runOnUiThread(() -> requestRestoredLicense(null)); }
    @JavascriptInterface public void copyLicenseId(){
      runOnUiThread(() -> {
        String id = licenses.licenseId();
        // Falls back to the second bridge's licenseId when the license manager has none; nothing
        // is copied when both are empty.
        if (id.isEmpty()) try { id = new JSONObject(currentLicense.status()).optString("licenseId"); } catch(Exception ignored) {}
        if (!id.isEmpty()) {
          ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
          if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("ID licenza Memora", id));
          toast("ID licenza copiato.");
        }
      });
    }
  }

  /**
   * A null code means renewal of the stored license. Activation runs on a background thread, and
   * HOME is checked again before reporting because the page may have changed meanwhile.
   */
  private void requestRestoredLicense(String entered){
    if (web == null || !HOME.equals(web.getUrl())) return;
    new Thread(() -> {
      String error = licenses.activate(entered);
      runOnUiThread(() -> {
        if (web != null && HOME.equals(web.getUrl()))
          web.evaluateJavascript("window.activationFinished && window.activationFinished(" +
              JSONObject.quote(error) + ")", null);
      });
    }, "memora-license").start();
  }

  private final class BackupBridge {
    @JavascriptInterface public void exportBackup(String json) {
      // Size is checked on the bridge thread; more than 24,000,000 characters is refused before
      // anything is stored.
      if (json == null || json.length() > 24_000_000) {
        runOnUiThread(() -> exportFinished(false, "Backup troppo grande per questa versione."));
        return;
      }
      runOnUiThread(() -> {
        if (web == null || !HOME.equals(web.getUrl())) return;
        if (pendingBackup != null) { toast("Completa l’esportazione già aperta."); return; }
        pendingBackup = json;
        Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        create.addCategory(Intent.CATEGORY_OPENABLE);
        create.setType("application/json");
        // Suggested file name uses Locale.ROOT so the date digits do not depend on the device
        // locale.
        create.putExtra(Intent.EXTRA_TITLE,
            "memora-backup-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT)
            .format(new Date()) + ".json");
        try { startActivityForResult(create, SAVE_BACKUP); }
        catch (ActivityNotFoundException missing) {
          pendingBackup = null;
          exportFinished(false, "Nessuna app disponibile per salvare il backup.");
        }
      });
    }
  }


  private final class FeatureBridge {
    /**
     * Opens a mail composer; without a mail app, the address is shown in a toast instead.
     */
    @JavascriptInterface public void requestPro(){ runOnUiThread(() -> {
      try { startActivity(new Intent(Intent.ACTION_SENDTO,
          Uri.parse("mailto:contatto@mail.example?subject=Memora%20PRO"))); }
      catch(ActivityNotFoundException missing){ toast("Scrivi a contatto@mail.example"); }
    }); }

    /**
     * Opens the payment page in an external app, only when the request comes from HOME.
     */
    @JavascriptInterface public void openMemoraPayment() {
      runOnUiThread(() -> {
        if (web == null || !HOME.equals(web.getUrl())) return;
        final String memoraPaypal = "https://www.paypal.me/venditore-esempio/9.99EUR";
        Intent payment = new Intent(Intent.ACTION_VIEW, Uri.parse(memoraPaypal));
        try { startActivity(payment); }
        catch (ActivityNotFoundException | SecurityException unavailable) {
          Toast.makeText(MainActivity.this, "Nessun browser disponibile per aprire PayPal.", Toast.LENGTH_LONG).show();
        }
      });
    }

    /**
     * Marks the page ready and flushes any code captured earlier.
     */
    @JavascriptInterface public void uiReady(){ runOnUiThread(() -> {
      if (web != null && HOME.equals(web.getUrl())) { uiIsReady = true; deliverCode(); }
    }); }

    /**
     * Dictation launches the Italian recognizer; the first returned result goes back through
     * voiceFinished.
     */
    @JavascriptInterface public void dictate(){ runOnUiThread(() -> {
      if (web == null || !HOME.equals(web.getUrl()) || voicePending) return;
      if (!hasVoicePro()) { voiceFinished("", "La dettatura richiede Memora PRO."); return; }
      // Any speaking answer is stopped so it is not picked up by the microphone.
      stopSpeech();
      Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
      voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
      voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
      voice.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
      voice.putExtra(RecognizerIntent.EXTRA_PROMPT, "Detta gli oggetti, separati da virgola");
      voicePending = true;
      try { startActivityForResult(voice, DICTATE); }
      catch (ActivityNotFoundException | SecurityException missing) {
        voicePending = false;
        voiceFinished("", "Dettatura non disponibile. Usa il microfono della tastiera.");
      }
    }); }

    @JavascriptInterface public void speak(String text, String token){
      runOnUiThread(() -> speakAnswer(text, token));
    }

    @JavascriptInterface public void stopSpeaking(){ runOnUiThread(() -> stopSpeech()); }

    /**
     * Token follows the same pattern as speakAnswer and is echoed back with the result. A prompt
     * over 160 characters or null falls back to the default. Without PRO, or while another
     * recognizer is open, the page is answered immediately with empty text and a message.
     */
    @JavascriptInterface public void listenCommand(String token, String prompt) {
      runOnUiThread(() -> {
        if (activityDestroyed || !activityVisible || web == null || !HOME.equals(web.getUrl()) ||
            token == null || !token.matches("[a-zA-Z0-9_-]{1,80}")) return;
        if (!hasVoicePro()) {
          web.evaluateJavascript("window.memoraVoiceResult && window.memoraVoiceResult(" +
              JSONObject.quote(token) + ",\"\",\"Memora Voce è inclusa nella versione PRO.\")", null);
          return;
        }
        if (voicePending) {
          web.evaluateJavascript("window.memoraVoiceResult && window.memoraVoiceResult(" +
              JSONObject.quote(token) + ",\"\",\"Un ascolto è già in corso. Attendi e riprova.\")", null);
          return;
        }
        stopSpeech();
        Intent voice = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voice.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
        voice.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        voice.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        voice.putExtra(RecognizerIntent.EXTRA_PROMPT,
            prompt == null || prompt.length() > 160 ? "Parla con Memora" : prompt);
        voicePending = true;
        // Set before launching so onActivityResult can pair the result with this token.
        commandToken = token;
        try { startActivityForResult(voice, VOICE_COMMAND); }
        catch (ActivityNotFoundException | SecurityException missing) {
          commandToken = null; voicePending = false;
          web.evaluateJavascript("window.memoraVoiceResult && window.memoraVoiceResult(" +
              JSONObject.quote(token) + ",\"\",\"Riconoscimento vocale non disponibile. Puoi scrivere il comando.\")", null);
        }
      });
    }

    @JavascriptInterface public void printLabel(String name, String image) {
      // The license is checked on the bridge thread before validation; invalid input is then
      // dropped silently.
      if (!licenses.isLicensed() && !currentActive()) {
        runOnUiThread(() -> toast("Memora PRO richiesta per stampare le etichette."));
        return;
      }
      // The image must be a base64 PNG data URL of at most 500,000 characters and the name at most
      // 100, so the image can be placed in the src attribute as is; the name is HTML-escaped
      // below.
      if (name == null || name.length()>100 || image == null || image.length()>500_000 ||
          !image.matches("data:image/png;base64,[A-Za-z0-9+/=]+")) return;
      runOnUiThread(() -> {
        if (web == null || !HOME.equals(web.getUrl())) return;
        // A label WebView whose job is not yet created, or whose job is neither completed,
        // cancelled nor failed, means a print is still open.
        if (labelWeb != null && (labelJob == null || !labelJob.isCompleted() &&
            !labelJob.isCancelled() && !labelJob.isFailed())) {
          toast("Completa la stampa già aperta."); return;
        }
        // A finished label WebView is destroyed before a new one is made.
        if (labelWeb != null) { labelWeb.destroy(); labelWeb = null; }
        PrintManager manager = (PrintManager)
            getSystemService(Context.PRINT_SERVICE);
        if (manager == null) { toast("Servizio di stampa non disponibile."); return; }
        labelWeb = new WebView(MainActivity.this);
        labelWeb.getSettings().setBlockNetworkLoads(true);
        labelWeb.getSettings().setAllowFileAccess(false);
        labelWeb.getSettings().setAllowContentAccess(false);
        String safeName = TextUtils.htmlEncode(name);
        labelWeb.setWebViewClient(new WebViewClient() {
          @Override public void onPageFinished(WebView view, String url) {
            // onPageFinished can fire more than once; the guard creates only one print job per
            // label, printed on A4.
            if (labelJob != null) return;
            try {
              labelJob = manager.print("Memora - " + name,
                view.createPrintDocumentAdapter("Etichetta Memora"),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            } catch (RuntimeException unavailable) {
              toast("Stampa non disponibile."); view.destroy(); labelWeb = null;
            }
          }
        });
        // Reset before loading so the guard above lets the new page's first finish through.
        labelJob = null;
        labelWeb.loadDataWithBaseURL(null, "<!doctype html><html><head><meta charset='utf-8'>" +
            "<style>body{font-family:sans-serif;text-align:center;padding:24px}" +
            "img{width:55mm;height:55mm}h1{font-size:20px}p{font-size:12px}</style></head><body>" +
            "<h1>Memora</h1><img src='"+image+"'><h2>"+safeName+"</h2>" +
            "<p>Apri Memora e scegli Leggi un’etichetta QR.</p></body></html>",
            "text/html", "UTF-8", null);
      });
    }
  }

  /**
   * Reports the export outcome to the page; success is a bare JavaScript boolean.
   */
  private void exportFinished(boolean success, String message) {
    if (web != null) web.evaluateJavascript("window.exportFinished && window.exportFinished("
        + success + ","+JSONObject.quote(message)+")", null);
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  /**
   * Deletes captures whose names match the UUID pattern used by onShowFileChooser and that are
   * older than 86,400,000 ms, which is 24 hours; a file modified 25 hours ago goes, one from an
   * hour ago stays.
   */
  private void cleanupPhotos() {
    File folder = new File(getCacheDir(), "camera");
    File[] files = folder.listFiles();
    if (files != null) for (File file : files) {
      if (file.getName().matches("capture-[a-f0-9-]+\\.jpg") &&
          System.currentTimeMillis() - file.lastModified() > 86_400_000L) file.delete();
    }
  }

  /**
   * The page decides first; only the JSON result "true" consumes the press, anything else falls
   * back to the default behaviour.
   */
  @Override public void onBackPressed() {
    web.evaluateJavascript("window.handleAndroidBack ? window.handleAndroidBack() : false",
        value -> { if (!"true".equals(value)) super.onBackPressed(); });
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions,
      int[] grants) {
    super.onRequestPermissionsResult(request, permissions, grants);
    // Grants the parked WebView request only if the page is still HOME and the OS permission was
    // granted; otherwise it is denied, and it is cleared either way.
    if (request != CAMERA_PERMISSION || pendingCameraPermission == null) return;
    PermissionRequest pending = pendingCameraPermission;
    pendingCameraPermission = null;
    if (web != null && HOME.equals(web.getUrl()) && grants.length > 0 &&
        grants[0] == PackageManager.PERMISSION_GRANTED) {
      pending.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
    } else pending.deny();
  }

  @Override protected void onResume() {
    super.onResume();
    // Becoming visible flushes a voice result that arrived while paused, and renews the license
    // when due.
    activityVisible = true;
    deliverVoiceCommand();
    if (web != null && licenses != null && licenses.shouldRenew()) requestRestoredLicense(null);
  }

  @Override protected void onPause() {
    // Speech stops on pause; the permission dialog itself pauses the activity, so the camera is
    // left running while a request waits on it.
    activityVisible = false;
    stopSpeech();
    if (web != null && pendingCameraPermission == null)
      web.evaluateJavascript("window.pauseCamera && window.pauseCamera()", null);
    super.onPause();
  }

  @Override protected void onDestroy() {
    // Flags are set before stopSpeech so init and progress callbacks arriving later do nothing;
    // pending permission and chooser callbacks are answered so the page is not left waiting.
    activityDestroyed = true; activityVisible = false; commandToken = null; stopSpeech();
    if (speaker != null) { speaker.shutdown(); speaker = null; }
    if (pendingCameraPermission != null) { pendingCameraPermission.deny(); pendingCameraPermission = null; }
    if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
    if (web != null) {
      web.removeJavascriptInterface("AndroidBackup");
      web.removeJavascriptInterface("AndroidFeatures");
      web.removeJavascriptInterface("MemoraLicense");
      web.removeJavascriptInterface("AndroidLicense");
      web.destroy();
      web = null;
    }
    if (labelWeb != null) { labelWeb.destroy(); labelWeb = null; }
    super.onDestroy();
  }
}
