/*
 * Robolectric tests of ThirdPartySDKHelper start-up. One test checks that initNoPrivacy keeps
 * local settings while the stored storage prefix matches the current one, and wipes them when it
 * differs. The other checks that init creates the root folder and starts WebUpdateService only
 * once.
 */
package com.talbeto.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import com.talbeto.common.AppApplication;
import com.talbeto.common.AppPreferences;
import com.talbeto.common.TestEnv;
import com.talbeto.common.config.AppConfig;
import com.talbeto.common.service.WebUpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class SdkStartupTest {
    @Test
    public void newStoragePrefixWipesLocalConfig() {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setUid("42");
        // The first init runs with the current prefix, so the uid set just before it must survive.
        ThirdPartySDKHelper.initNoPrivacy(app);
        assertEquals("42", AppConfig.getUid());
        // A stored prefix unlike CommonUtils.getStorageKeyPrefix() makes the next initNoPrivacy
        // clear the uid and store the current prefix.
        AppPreferences.putString("storage_prefix", "older_");
        ThirdPartySDKHelper.initNoPrivacy(app);
        assertEquals("", AppConfig.getUid());
        assertEquals(CommonUtils.getStorageKeyPrefix(), AppConfig.getStoragePrefix());
    }

    @Test
    public void initMakesTheRootFolderAndStartsTheUpdateServiceOnce() throws Exception {
        // inited is static and survives between tests, so it is reset by reflection to let init
        // run its whole path again.
        Field inited = ThirdPartySDKHelper.class.getDeclaredField("inited");
        inited.setAccessible(true);
        inited.set(null, false);
        AppApplication.setRootDir(null);
        TestEnv.pointAtBackend();
        Application app = RuntimeEnvironment.getApplication();
        File root = new File(app.getFilesDir(), ".hdd_" + AppApplication.runtimeConfig.getGtype());
        // A plain file sits where the root folder belongs, yet init must still leave a directory
        // at that path.
        assertTrue(root.createNewFile());

        ThirdPartySDKHelper.init(app);
        // The second call must start no further service, which the final assertNull checks.
        ThirdPartySDKHelper.init(app);
        assertEquals(root.getAbsolutePath(), AppApplication.getRootDir());
        assertTrue(root.isDirectory());
        assertEquals(WebUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
