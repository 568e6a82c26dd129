/*
 * Tests FakeWebServer through the main screen's X5 WebViewClient. The app's root folder is moved
 * to a temporary folder, so file-server files and the web package are read from there. tearDown
 * restores the root and scans it again, so later tests see the original package index.
 */
package com.talbeto.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talbeto.common.AppApplication;
import com.talbeto.common.TestEnv;
import com.talbeto.common.service.WebUpdateService;
import com.talbeto.common.web.FakeWebServer;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.WebApi;

@RunWith(RobolectricTestRunner.class)
public class LocalWebTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String rootDir;
    private WebViewActivity a;

    @Before
    public void setUp() {
        TestEnv.pointAtBackend();
        rootDir = AppApplication.getRootDir();
        AppApplication.setRootDir(tmp.getRoot().getAbsolutePath());
        a = RealNameTest.open();
    }

    @After
    public void tearDown() {
        AppApplication.setRootDir(rootDir);
        FakeWebServer.tryScanFile();
    }

    /** What the main screen's WebViewClient answers for a request: null lets the network load it. */
    private String served(String path, int status) {
        // Requests are made as full URLs under the configured web host, as the page would make
        // them.
        WebResourceResponse r = a.mWebView_x5.getWebViewClient().shouldInterceptRequest(a.mWebView_x5, AppApplication.runtimeConfig.getWebHostUrl() + path);
        if (r == null) {
            return null;
        }
        // The status is checked only when the request is answered locally.
        assertEquals(status, r.getStatusCode());
        try {
            return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void fileServerAndUpdatedWebPackageServedLocally() throws Exception {
        String uid = RealNameTest.signIn();
        // After the page's uidToken, fileserver/img/a.txt is answered from
        // <root>/fileserver/<uid>/img/a.txt, as the next lines show.
        RealNameTest.page(a, "uidToken", "{\"data\":{\"uid\":\"" + uid + "\",\"token\":\"t" + uid + "\"}}");
        File img = new File(tmp.getRoot(), "fileserver/" + uid + "/img/a.txt");
        img.getParentFile().mkdirs();
        Files.write(img.toPath(), "hello".getBytes());
        assertEquals("hello", served("fileserver/img/a.txt?v=1", 200));
        // A missing file under the file server gets an empty 404, not null, so it never reaches
        // the network.
        assertEquals("", served("fileserver/img/b.txt", 404));

        // With no package installed yet, index.html is left to the network.
        assertNull(served("index.html", 200));
        Robolectric.buildService(WebUpdateService.class).create().startCommand(0, 1);
        // Waits up to 5 s for the update service to install the package and for the index to
        // include it.
        TestEnv.waitFor(() -> served("index.html", 200) != null, 5000);
        assertEquals(WebApi.PAGES.get("index.html"), served("index.html", 200));
        assertEquals(WebApi.PAGES.get("js/app.js"), served("js/app.js", 200));
        // A file not in the package is still left to the network.
        assertNull(served("other.html", 200));
    }
}
