package astral.projection.essentials.dubapps;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's Application base class. The push service is an outside
 * service; this base adds nothing to android.app.Application.
 */
public class AirBopApplication extends Application {
}
