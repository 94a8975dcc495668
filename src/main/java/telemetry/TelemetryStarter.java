package telemetry;

import android.app.Application;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.AppCenterService;

/**
 * Starts App Center with the given services. A second start in the same process is ignored by
 * App Center itself.
 */
public class TelemetryStarter {
    @SafeVarargs
    public static void start(Application application, String appSecret, Class<? extends AppCenterService>... services) {
        AppCenter.start(application, appSecret, services);
    }
}
