/*
 * Resolves the launcher activity through the package manager, then builds each activity in turn
 * from the intent the one before started, until one starts nothing. The chain must end on
 * LoginActivity. Its window is then drawn into a bitmap and saved, with native graphics and a
 * fixed screen size and density giving an image of stable size.
 */
package com.sytavel;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.sytavel.ui.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: launches the manifest's launcher activity, follows the screens it opens and
 * writes the one shown to target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStartTest extends AppTest {

    @Test
    public void startWithoutSession_showsLoginScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity finds the activity declared for MAIN and LAUNCHER in the manifest;
        // setting its class name makes the intent explicit so the loop can load the class.
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name);

        Activity shown = null;
        // Each pass reads the next intent from the activity just built, after idle() has run what
        // it posted; the first activity that starts nothing ends the loop.
        for (Intent next = launch; next != null; next = shadowOf(shown).getNextStartedActivity()) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            idle();
        }
        assertEquals(LoginActivity.class, shown.getClass());

        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which follows from the qualifiers
        // above.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        // mkdirs creates the folder when it is missing; the PNG is overwritten on every run.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
