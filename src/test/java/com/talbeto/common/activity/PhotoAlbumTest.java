/*
 * Drives the web page's photo bridge calls on the main screen under Robolectric and checks what
 * the page or the user gets back. Each test signs in and opens the screen through RealNameTest's
 * helpers. pick() plays the page calling a method, answers the gallery intent with a small PNG
 * written to the cache folder, then polls the WebView's last evaluated script until the named
 * callback runs and cuts out its argument. The tests cover OCR and photo-selection answers, the
 * null answers on refusal or failure, the folder rule of save2Album and the web file input's
 * chooser.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.utils.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoAlbumTest {
    /**
     * Screen under test, rebuilt before each test by setUp.
     */
    private WebViewActivity a;

    @Before
    public void setUp() throws Exception {
        TestEnv.pointAtBackend();
        RealNameTest.signIn();
        a = RealNameTest.open();
    }

    /** Answers the gallery pick that the page's call started with a 64x48 PNG; returns what the page got. */
    private String pick(String method, String arg, String cb) throws Exception {
        File png = new File(a.getCacheDir(), "pick.png");
        // A 64x48 RGB image with all pixels zero; the OCR answer's width and height are checked
        // against this size.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png);
        // The call's data is wrapped together with the callback stub name, so the app answers by
        // running window.<cb>(...) in the page.
        RealNameTest.page(a, method, "{\"data\":" + arg + ",\"_dscbstub\":\"" + cb + "\"}");
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The answer arrives asynchronously. Waiting on this call's own callback name keeps a
        // script left by an earlier call from matching.
        TestEnv.waitFor(() -> String.valueOf(shadowOf(RealNameTest.view(a)).getLastEvaluatedJavascript()).startsWith("window." + cb + "("), 5000);
        String js = shadowOf(RealNameTest.view(a)).getLastEvaluatedJavascript();
        // Cuts the argument out of the callback script. For window.cb2("/x/select.jpg");delete ...
        // this yields the quoted JSON string literal, which the callers then parse.
        return js.substring(js.indexOf('(') + 1, js.indexOf(");delete"));
    }

    @Test
    public void ocrAndSelectPhotoAnswerThePage() throws Exception {
        JSONObject ocr = JSON.parseObject(pick("ocr", "{\"camera\":false}", "cb1"));
        assertEquals(64, ocr.getIntValue("width"));
        assertEquals(48, ocr.getIntValue("height"));
        assertTrue(ocr.getString("result").startsWith("图片 "));
        assertTrue(new File(ocr.getString("path")).isFile());

        // Parsing the JSON string literal gives the plain path; format jpg makes the copy
        // select.jpg.
        String path = JSON.parseObject(pick("selectPhoto", "{\"format\":\"jpg\"}", "cb2"), String.class);
        assertTrue(path.endsWith("/select.jpg") && new File(path).isFile());
        String base64 = JSON.parseObject(pick("selectPhoto", "{\"output\":\"base64\"}", "cb3"), String.class);
        // The first four decoded bytes are the PNG signature, so the base64 output carries the
        // picked file as a PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(Base64.getDecoder().decode(base64), 4));

        // the page is answered, with null, when the camera is refused or the OCR fails
        RealNameTest.page(a, "takePhoto", "{\"data\":{},\"_dscbstub\":\"cb4\"}");
        // The refused camera grant brings up a dialog. Its negative button gives up, and the
        // pending cb4 call must still be answered.
        a.onRequestPermissionsResult(BaseActivity.REQUEST_PERMISSION_CODE, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestEnv.idle(50);
        assertTrue(shadowOf(RealNameTest.view(a)).getLastEvaluatedJavascript().startsWith("window.cb4(null);"));
        // Loopback port 1 refuses connections, so the OCR request fails and the page gets the
        // literal null.
        AppApplication.runtimeConfig.setApiUrl("http://127.0.0.1:1");
        assertEquals("null", pick("ocr", "{\"camera\":false}", "cb5"));
    }

    @Test
    public void save2AlbumOnlyFromTheUsersFolder() throws Exception {
        // The user's own file folder, which save2Album paths are resolved against.
        File dir = new File(CommonUtils.getFileServerForUser(AppApplication.getInstance()));
        Files.write(new File(dir, "a.png").toPath(), new byte[]{1, 2, 3});
        // The same bytes one level up, so the refusal of ../a.png comes from the folder rule and
        // not from a missing file.
        Files.write(new File(dir.getParentFile(), "a.png").toPath(), new byte[]{1, 2, 3});
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Bytes written to this media URI land in album, so the saved content can be compared.
        shadowOf(a.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), album);
        RealNameTest.page(a, "save2Album", "{\"data\":{\"path\":\"../a.png\"}}");
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
        RealNameTest.page(a, "save2Album", "{\"data\":{\"path\":\"a.png\"}}");
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{1, 2, 3}, album.toByteArray());
        // A name that is not in the folder fails too.
        RealNameTest.page(a, "save2Album", "{\"data\":{\"path\":\"b.png\"}}");
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webFileInputGetsThePickedFileOrNothing() {
        // One-slot array so the lambda can store what the callback is given.
        Uri[][] got = new Uri[1][];
        Uri file = Uri.parse("content://media/external/images/media/7");
        // Null chooser params still start an ACTION_CHOOSER.
        a.mWebView_x5.getWebChromeClient().onShowFileChooser(a.mWebView_x5, v -> got[0] = v, null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, got[0]);
        a.mWebView_x5.getWebChromeClient().onShowFileChooser(a.mWebView_x5, v -> got[0] = v, null);
        // A cancelled chooser gives the callback null, which overwrites the earlier pick in
        // got[0].
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
    }
}
