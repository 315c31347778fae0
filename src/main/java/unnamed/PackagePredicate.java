package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.function.Predicate;

/** True for a package that is installed and visible to this app. */
public final class PackagePredicate implements Predicate<String> {
    private final Context context;

    public PackagePredicate(Context context) {
        this.context = context;
    }

    @Override
    public boolean test(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
