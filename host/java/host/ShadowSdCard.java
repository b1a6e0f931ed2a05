package host;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The device's part of a removable SD card: Robolectric's context lists one external files folder
 * only, where a phone with a card lists the card's app folder as well. {@link #insert()} mounts a
 * card; while one is in, getExternalFilesDirs lists its app folder after the built-in one.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowSdCard extends ShadowContextImpl {
    private static File card;
    private static File appFolder;

    /** Mounts a removable card beside the built-in storage (which is mounted too, as on a phone) and returns it. */
    public static File insert() {
        card = ShadowEnvironment.addExternalDir("sdcard1");
        appFolder = new File(card, "Android/data/" + RuntimeEnvironment.getApplication().getPackageName() + "/files");
        appFolder.mkdirs();
        // Robolectric answers per folder where a phone answers per volume: the card and the app's folder on it.
        for (File onCard : new File[] {card, appFolder}) {
            ShadowEnvironment.setExternalStorageRemovable(onCard, true);
            ShadowEnvironment.setExternalStorageState(onCard, Environment.MEDIA_MOUNTED);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return card;
    }

    /** Takes the card out (the state each run starts from). */
    public static void remove() {
        card = null;
    }

    @Implementation
    @Override
    protected File[] getExternalFilesDirs(String type) {
        File builtIn = getExternalFilesDir(type);
        if (card == null) {
            return new File[] {builtIn};
        }
        File onCard = type == null ? appFolder : new File(appFolder, type);
        onCard.mkdirs();
        return new File[] {builtIn, onCard};
    }
}
