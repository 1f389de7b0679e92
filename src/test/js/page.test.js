// Job 3 in a real browser, as JavaScript does not run under Robolectric: headless Chromium opens the
// page at the app's home URL, served from src/main/assets as MainActivity serves it, with no bridges.
const { test } = require("node:test");
const assert = require("node:assert");
const path = require("node:path");
const { chromium } = require("playwright-core");

const ASSETS = path.resolve(__dirname, "../../main/assets");
const HOME = "https://appassets.androidplatform.net/assets/index.html";

test("boxes are kept in the page's storage and the search names the box", async () => {
  const browser = await chromium.launch({ executablePath: "/usr/bin/chromium",
    args: ["--no-sandbox", "--disable-gpu", "--disable-background-networking", "--disable-component-update"] });
  try {
    const page = await browser.newPage();
    await page.route("https://appassets.androidplatform.net/assets/*", route =>
      route.fulfill({ path: path.join(ASSETS, path.basename(new URL(route.request().url()).pathname)) }));
    await page.goto(HOME);
    await page.click("#new-box");
    await page.click("#save-box");
    assert.strictEqual(await page.textContent("#message"), "Dai un nome alla scatola.");
    assert.strictEqual(await page.evaluate(() => localStorage.getItem("memora-boxes")), null);
    await page.fill("#box-name", "Cantina");
    await page.fill("#box-items", "trapano, viti");
    await page.click("#save-box");
    assert.strictEqual(await page.textContent("#box-title"), "Cantina");
    await page.reload();
    assert.strictEqual(await page.textContent("#boxes"), "Cantina (2)");
    await page.fill("#search", "Dove si trova il trapano?");
    assert.strictEqual(await page.textContent("#results"), "trapano → Cantina");
  } finally {
    await browser.close();
  }
});
