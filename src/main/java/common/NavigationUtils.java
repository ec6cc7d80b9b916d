package common;

import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.NavDirections;

/**
 * Navigates only when the current destination has the action, so a second tap that arrives after
 * the first one navigated away is ignored.
 */
public final class NavigationUtils {

    private NavigationUtils() {
    }

    public static void navigate(NavController navController, NavDirections directions) {
        // Navigating with an action the current destination lacks would throw. This check turns a
        // late second tap, or a missing destination, into a no-op.
        NavDestination current = navController.getCurrentDestination();
        if (current != null && current.getAction(directions.getActionId()) != null) {
            navController.navigate(directions);
        }
    }
}
