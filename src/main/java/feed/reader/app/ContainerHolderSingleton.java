package feed.reader.app;

import com.google.android.gms.tagmanager.ContainerHolder;

/**
 * Keeps the loaded Tag Manager container holder for later reads and refreshes.
 */
public class ContainerHolderSingleton {
    private static ContainerHolder containerHolder;

    private ContainerHolderSingleton() {
    }

    public static ContainerHolder getContainerHolder() {
        return containerHolder;
    }

    public static void setContainerHolder(ContainerHolder c) {
        containerHolder = c;
    }
}
