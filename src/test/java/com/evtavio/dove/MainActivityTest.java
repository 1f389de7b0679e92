/*
 * Drives MainActivity under Robolectric and checks it only from outside: the WebView it puts in
 * its content view, the scripts it evaluates, its JavaScript bridges, the intents it starts and
 * how it handles their results. Every test first calls open to build a set-up activity. It then
 * drives a bridge through call and reads the page's side through js or await, both of which drain
 * the main looper first. Answers that a worker thread produces are polled for. Before each test,
 * stubs installs the key store provider and starts the licence server.
 */
package com.evtavio.dove;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.evtavio.dove.stubs.AndroidKeyStoreStub;
import com.evtavio.dove.stubs.LicenseServerStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * open expects the activity to load exactly this URL, and the request tests use it as the one
   * page that is served.
   */
  static final String HOME = "https://appassets.androidplatform.net/assets/index.html";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;

  /** The phone's key store and the licence server, both stand-ins, are there before the app starts. */
  @Before public void stubs() throws Exception {
    AndroidKeyStoreStub.install();
    LicenseServerStub.start();
  }

  void open(Intent intent) {
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    // Relies on the activity's layout: the first child of the content view is a ViewGroup whose
    // first child is the WebView. Any other layout makes this throw a ClassCastException or a
    // NullPointerException.
    web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** Calls a bridge method the way the page does, through the name it is registered under. */
  Object call(String bridge, String name, Object... args) throws Exception {
    // The first public method, inherited ones included, whose name matches is invoked, so
    // overloads are not told apart. Arguments that do not fit that method make invoke throw
    // IllegalArgumentException.
    Object target = shadowOf(web).getJavascriptInterface(bridge);
    for (Method method : target.getClass().getMethods()) {
      if (!method.getName().equals(name)) continue;
      method.setAccessible(true);
      Object result = method.invoke(target, args);
      // Draining the main looper lets anything the bridge posted to the UI thread, such as an
      // evaluateJavascript call, a toast or a started intent, happen before the test checks for
      // it.
      shadowOf(Looper.getMainLooper()).idle();
      return result;
    }
    throw new NoSuchMethodException(name);
  }

  String js() {
    // Only the most recent script is returned, so a later script hides any earlier one.
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(web).getLastEvaluatedJavascript();
  }

  /** Waits for a worker thread's answer to reach the page. */
  String await(String part) throws InterruptedException {
    // At most 1000 polls, 20 ms apart, so roughly 20 seconds pass before the assertion fails.
    // Because js shows only the latest script, an answer that is overwritten before a poll is
    // never seen.
    for (int i = 0; i < 1000; i++) {
      String last = js();
      if (last != null && last.contains(part)) return last;
      Thread.sleep(20);
    }
    throw new AssertionError("no call with " + part + ", last: " + js());
  }

  static WebResourceRequest request(String method, String url) {
    // The proxy answers only getUrl and getMethod. Every other method returns null, and a method
    // whose return type is primitive, such as isForMainFrame, would throw NullPointerException
    // when unboxing that null.
    return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
        new Class<?>[]{WebResourceRequest.class}, (proxy, m, args) ->
        "getUrl".equals(m.getName()) ? Uri.parse(url) : "getMethod".equals(m.getName()) ? method : null);
  }

  static WebChromeClient.FileChooserParams accepting(String type) {
    // A single-file open with one accepted type and capture off. createIntent returns null, so
    // these params offer no ready-made intent.
    return new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[]{type}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    };
  }

  /**
   * Records how the activity answers instead of acting on it: granted stays null until grant is
   * called, and denied stays false until deny is called.
   */
  static final class CameraRequest extends PermissionRequest {
    final String[] resources;
    String[] granted;
    boolean denied;
    CameraRequest(String... resources) { this.resources = resources; }
    @Override public Uri getOrigin() { return Uri.parse("https://appassets.androidplatform.net/"); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test public void openLoadsHomeRegistersBridgesAndDropsOldCaptures() throws Exception {
    File camera = new File(RuntimeEnvironment.getApplication().getCacheDir(), "camera");
    // mkdirs returns true only if it created the folder, so this also asserts that cache/camera
    // did not exist before the test.
    assertTrue(camera.mkdirs());
    File old = new File(camera, "capture-0a1b.jpg");
    File fresh = new File(camera, "capture-2c3d.jpg");
    assertTrue(old.createNewFile() && fresh.createNewFile());
    // Backdates old by 2 × 86,400,000 ms, which is two days, while fresh keeps the current time.
    // The asserts after open show that only the older file is removed.
    assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L));
    open(null);
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    for (String name : new String[]{"AndroidBackup", "AndroidFeatures", "MemoraLicense", "AndroidLicense"})
      assertNotNull(name, shadowOf(web).getJavascriptInterface(name));
    assertFalse(old.exists());
    assertTrue(fresh.exists());
  }

  @Test public void servesThePageItsFilesAndNothingElse() throws Exception {
    open(null);
    WebViewClient client = shadowOf(web).getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(web, request("GET", HOME));
    assertEquals(200, page.getStatusCode());
    // Only the start of the policy is checked, so other directives may follow default-src 'none'.
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").startsWith("default-src 'none';"));
    assertTrue(new String(page.getData().readAllBytes(), UTF_8).contains("<title>Memora</title>"));
    String assets = "https://appassets.androidplatform.net/assets/";
    assertEquals("image/png", client.shouldInterceptRequest(web, request("GET", assets + "memora-guide.png")).getMimeType());
    for (String font : new String[]{"memora-sans.ttf", "memora-sans-bold.ttf", "memora-mono.ttf"}) {
      WebResourceResponse response = client.shouldInterceptRequest(web, request("GET", assets + font));
      assertEquals("font/ttf", response.getMimeType());
      assertTrue(response.getData().read() >= 0);
    }
    // Three kinds of refusal: an asset file that is not served, a POST to the page itself, and the
    // same path on another host. Each one gets 403 with an empty body, whose first read returns
    // -1.
    for (WebResourceRequest denied : new WebResourceRequest[]{request("GET", assets + "license-config.json"),
        request("POST", HOME), request("GET", "https://example.org/assets/index.html")}) {
      WebResourceResponse response = client.shouldInterceptRequest(web, denied);
      assertEquals(403, response.getStatusCode());
      assertEquals(-1, response.getData().read());
    }
    // true means the WebView does not load the outside address itself, while the home page is left
    // to load normally.
    assertTrue(client.shouldOverrideUrlLoading(web, request("GET", "https://example.org/")));
    assertFalse(client.shouldOverrideUrlLoading(web, request("GET", HOME)));
  }

  @Test public void exportWritesTheBackupToTheChosenFile() throws Exception {
    open(null);
    String backup = "{\"boxes\":[{\"id\":\"b1\",\"name\":\"Cantina\",\"items\":[\"trapano\"]}]}";
    call("AndroidBackup", "exportBackup", backup);
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
    assertTrue(create.getStringExtra(Intent.EXTRA_TITLE).matches("memora-backup-\\d{4}-\\d{2}-\\d{2}\\.json"));
    // A second export while the first document picker is still open starts nothing new and only
    // shows a toast.
    call("AndroidBackup", "exportBackup", "{}");
    assertEquals("Completa l’esportazione già aperta.", ShadowToast.getTextOfLatestToast());
    File file = new File(activity.getFilesDir(), "scelto.json");
    // The file is pre-filled with zeros, 50 bytes more than the backup. The exact-content check at
    // the end therefore shows that the export truncated the file instead of writing over only its
    // start.
    Files.write(file.toPath(), new byte[backup.length() + 50]);
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    // The write finishes on a worker thread, so the result is polled for instead of read once.
    assertEquals("window.exportFinished && window.exportFinished(true,\"Backup salvato con tutti i tuoi dati.\")",
        await("exportFinished"));
    assertEquals(backup, new String(Files.readAllBytes(file.toPath()), UTF_8));
  }

  @Test public void exportCancelledNullOrUnsavedIsReported() throws Exception {
    open(null);
    call("AndroidBackup", "exportBackup", "{}");
    Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(create, Activity.RESULT_CANCELED, null);
    assertEquals("window.exportFinished && window.exportFinished(false,\"Esportazione annullata.\")", js());
    // The cast passes one null argument. Without it, varargs would pass a null array, and invoke
    // would treat that as no arguments and throw IllegalArgumentException.
    call("AndroidBackup", "exportBackup", (Object) null);
    String tooLarge = "window.exportFinished && window.exportFinished(false,\"Backup troppo grande per questa versione.\")";
    assertEquals(tooLarge, js());
    // A null backup starts no picker at all, and the page gets only the too-large message.
    assertNull(shadowOf(activity).getNextStartedActivityForResult());

    // A provider that commits the file on close, and fails there: the page hears only the failure.
    CountDownLatch closing = new CountDownLatch(1), release = new CountDownLatch(1);
    Uri chosen = Uri.parse("content://com.example.documents/backup.json");
    shadowOf(activity.getContentResolver()).registerOutputStream(chosen, new ByteArrayOutputStream() {
      @Override public void close() throws IOException {
        closing.countDown();
        try { release.await(); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        throw new IOException("commit failed");
      }
    });
    call("AndroidBackup", "exportBackup", "{}");
    create = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(chosen));
    assertTrue(closing.await(20, SECONDS));
    // While close is blocked, the page still shows the earlier message, which proves no success
    // was reported before the commit ended.
    assertEquals(tooLarge, js());
    // Letting close go on makes it throw, and only then does the page get the failure message.
    release.countDown();
    assertEquals("window.exportFinished && window.exportFinished(false,\"Backup non salvato. Scegli un’altra cartella.\")",
        await("altra cartella"));
  }

  @Test public void imageChooserHandsTheCameraCaptureToThePage() throws Exception {
    open(null);
    ResolveInfo camera = new ResolveInfo();
    camera.activityInfo = new ActivityInfo();
    camera.activityInfo.packageName = "com.example.camera";
    camera.activityInfo.name = "com.example.camera.Capture";
    // Registering an activity for ACTION_IMAGE_CAPTURE is what makes the chooser offer a camera
    // intent next to the picker.
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    List<Uri[]> answers = new ArrayList<>();
    shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, accepting("image/*"));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
    assertEquals("image/*", pick.getType());
    // The first initial intent is taken to be the camera capture, which names the file it should
    // write through EXTRA_OUTPUT.
    Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertTrue(output.toString().matches("content://com\\.evtavio\\.dove\\.photos/capture-[a-f0-9-]+\\.jpg"));
    byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
    // Writing through the URI goes to PhotoProvider.openFile, and the next line finds the same
    // bytes in cache/camera.
    try (OutputStream out = activity.getContentResolver().openOutputStream(output, "w")) { out.write(photo); }
    assertArrayEquals(photo, Files.readAllBytes(new File(activity.getCacheDir(), "camera/" + output.getLastPathSegment()).toPath()));
    try (InputStream in = activity.getContentResolver().openInputStream(output)) { assertArrayEquals(photo, in.readAllBytes()); }
    assertEquals("image/jpeg", activity.getContentResolver().getType(output));
    // The encoded path decodes to a name with slashes, so the provider refuses it instead of
    // opening a file outside the camera folder.
    assertThrows(FileNotFoundException.class, () -> activity.getContentResolver().openInputStream(
        Uri.parse("content://com.evtavio.dove.photos/..%2Fshared_prefs%2Fmemora-license-v1.xml")));
    // The result carries no data URI, yet the page still receives the capture URI.
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent());
    assertArrayEquals(new Uri[]{output}, answers.get(0));
  }

  @Test public void backupChooserHandsBackThePickOrNull() {
    open(null);
    List<Uri[]> answers = new ArrayList<>();
    ValueCallback<Uri[]> callback = answers::add;
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    client.onShowFileChooser(web, callback, accepting("application/json"));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("application/json", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    // Only image choosers add a camera, so a JSON chooser has no initial intents.
    assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));
    Uri picked = Uri.parse("content://com.example.documents/backup.json");
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    client.onShowFileChooser(web, callback, accepting("application/json"));
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
        Activity.RESULT_CANCELED, null);
    assertEquals(2, answers.size());
    assertArrayEquals(new Uri[]{picked}, answers.get(0));
    assertNull(answers.get(1));
  }

  @Test public void cameraAloneIsGrantedWhenTheAppHoldsIt() {
    open(null);
    // The app already holds CAMERA, so no system dialog is expected.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    CameraRequest camera = new CameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    client.onPermissionRequest(camera);
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, camera.granted);
    CameraRequest microphone = new CameraRequest(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    client.onPermissionRequest(microphone);
    assertTrue(microphone.denied);
    // A request that also asks for the microphone is denied as a whole, not granted in part.
    CameraRequest both = new CameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    client.onPermissionRequest(both);
    assertTrue(both.denied);
    controller.pause();
    // Pausing the activity tells the page to stop its camera.
    assertEquals("window.pauseCamera && window.pauseCamera()", js());
  }

  @Test public void withoutCameraPermissionTheSystemDialogDecides() {
    open(null);
    WebChromeClient client = shadowOf(web).getWebChromeClient();
    CameraRequest first = new CameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    client.onPermissionRequest(first);
    ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
    // The answer is delivered by hand with the request code the activity used. The second request
    // below reuses that code and those names, so the test assumes both requests ask the same way.
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[]{PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, first.granted);
    CameraRequest second = new CameraRequest(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    client.onPermissionRequest(second);
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(second.denied);
    assertNull(second.granted);
  }

  @Test public void boxLinkReachesThePageAfterUiReady() throws Exception {
    open(new Intent(Intent.ACTION_VIEW, Uri.parse("memora://box/b1")));
    // While the page has not yet reported uiReady, the link is held back and no script has been
    // run.
    assertNull(js());
    call("AndroidFeatures", "uiReady");
    // The link reaches the page as a JSON string with each slash escaped as \/.
    assertEquals("window.openMemoraCode && window.openMemoraCode(\"memora:\\/\\/box\\/b1\")", js());
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("memora://other/b2")));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("memora://box/" + "x".repeat(400))));
    // A link to another host and one with a 400-character id both leave the page's last script
    // unchanged.
    assertFalse(js().contains("b2") || js().contains("xxx"));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("memora://box/b3")));
    assertEquals("window.openMemoraCode && window.openMemoraCode(\"memora:\\/\\/box\\/b3\")", js());
  }

  @Test public void proRequestAndPaymentOpenMailAndBrowser() throws Exception {
    open(null);
    call("AndroidFeatures", "requestPro");
    Intent mail = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto", mail.getData().getScheme());
    call("AndroidFeatures", "openMemoraPayment");
    Intent payment = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, payment.getAction());
    assertEquals("https", payment.getData().getScheme());
    // From here on, starting an intent that no activity resolves throws, so the activity falls
    // back to the toasts checked below.
    shadowOf(activity.getApplication()).checkActivities(true);
    call("AndroidFeatures", "requestPro");
    assertEquals("Scrivi a contatto@mail.example", ShadowToast.getTextOfLatestToast());
    call("AndroidFeatures", "openMemoraPayment");
    assertEquals("Nessun browser disponibile per aprire PayPal.", ShadowToast.getTextOfLatestToast());
  }

  @Test public void proVoiceAndLabelsRefuseWithoutLicence() throws Exception {
    open(null);
    call("AndroidFeatures", "dictate");
    assertEquals("window.voiceFinished && window.voiceFinished(\"\",\"La dettatura richiede Memora PRO.\")", js());
    call("AndroidFeatures", "listenCommand", "t1", "Dove si trova?");
    assertEquals("window.memoraVoiceResult && window.memoraVoiceResult(\"t1\",\"\",\"Memora Voce è inclusa nella versione PRO.\")", js());
    // An id with a space and a quote gets no answer, so the last script still carries t1.
    call("AndroidFeatures", "listenCommand", "t 2'", "Dove?");
    assertTrue(js().contains("\"t1\""));
    call("AndroidFeatures", "speak", "Il trapano è in Cantina.", "t3");
    assertEquals("window.memoraSpeechStatus && window.memoraSpeechStatus(\"t3\",\"error\",\"La risposta parlata richiede Memora PRO.\")", js());
    call("AndroidFeatures", "printLabel", "Cantina", "data:image/png;base64,iVBORw0KGgo=");
    assertEquals("Memora PRO richiesta per stampare le etichette.", ShadowToast.getTextOfLatestToast());
    // The refused label print starts no intent, such as a print or share screen.
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test public void backAsksThePageFirst() {
    open(null);
    activity.onBackPressed();
    assertEquals("window.handleAndroidBack ? window.handleAndroidBack() : false", js());
    // The script's result comes back as a string, and "true" means the page handled back, so the
    // activity stays open.
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(activity.isFinishing());
  }

  @Test public void activationIsSignedPostedAndRefusedByTheServer() throws Exception {
    open(null);
    // A lower-case code with spaces is accepted for sending, and the refusal comes from the
    // server's 403.
    call("AndroidLicense", "activate", "memora-0123 4567-89ab cdef 0123 4567 89ab cdef");
    assertEquals("window.activationFinished && window.activationFinished(\"Codice non valido o licenza revocata.\")",
        await("activationFinished"));
    JSONObject state = new JSONObject((String) call("AndroidLicense", "state"));
    assertTrue(state.getBoolean("configured"));
    assertFalse(state.getBoolean("active"));
    // The device id is 64 characters long, whatever its value.
    assertEquals(64, state.getString("deviceId").length());
  }

  @Test public void aDueRenewalIsPostedWhenTheAppResumes() throws Exception {
    // commit writes synchronously, so the stored code is present before open, and the resume that
    // follows sends it for renewal.
    RuntimeEnvironment.getApplication().getSharedPreferences("memora-license-v1", Context.MODE_PRIVATE).edit()
        .putString("code", "MEMORA0123456789ABCDEF0123456789ABCDEF").commit();
    open(null);
    assertEquals("window.activationFinished && window.activationFinished(\"Codice non valido o licenza revocata.\")",
        await("activationFinished"));
  }

  @Test public void activationRefusesBadCodesAndABackwardClock() throws Exception {
    open(null);
    // Cases in order: a code that is too short, a code of MEMORA followed by 95 zeros (101
    // characters in all), and null, which stands for renew with no code stored.
    String[][] cases = {{"MEMORA123", "Controlla il codice ricevuto dopo l’acquisto."},
        {"MEMORA" + "0".repeat(95), "Codice non valido."}, {null, "Controlla il codice ricevuto dopo l’acquisto."}};
    for (String[] c : cases) {
      if (c[0] == null) call("AndroidLicense", "renew"); else call("AndroidLicense", "activate", c[0]);
      assertEquals("window.activationFinished && window.activationFinished(\"" + c[1] + "\")", await(c[1]));
    }
    // Storing a latest time one day ahead makes the phone's clock look as if it went backwards,
    // which alone refuses an otherwise well-formed code.
    activity.getSharedPreferences("memora-license-v1", Context.MODE_PRIVATE).edit()
        .putLong("latestTime", System.currentTimeMillis() + 86_400_000L).commit();
    call("AndroidLicense", "activate", "MEMORA0123456789ABCDEF0123456789ABCDEF");
    await("Controlla la data e l’ora del telefono.");
    call("AndroidLicense", "copyLicenseId");
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // With no active licence, copying the id puts nothing on the clipboard and shows no toast.
    assertFalse(clipboard.hasPrimaryClip());
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test public void secondLicenceBridgeReportsStatusAndRefusals() throws Exception {
    open(null);
    assertEquals("{\"active\":false}", call("MemoraLicense", "status"));
    call("MemoraLicense", "activate", "MEMORA-XYZ");
    assertEquals("window.memoraLicenseResult && window.memoraLicenseResult(false,\"Formato seriale non valido.\")", js());
    // This bridge takes lower-case groups separated by spaces, and its refusal also comes from the
    // server, so it is awaited.
    call("MemoraLicense", "activate", "memora 0123456789abcdef 0123456789abcdef");
    assertEquals("window.memoraLicenseResult && window.memoraLicenseResult(false,\"Seriale non valido o revocato.\")",
        await("Seriale non valido o revocato."));
    assertEquals("{\"active\":false}", call("MemoraLicense", "status"));
  }
}
