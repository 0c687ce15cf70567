package astral.projection.essentials.dubapps;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of the app's local services (AudioService, AudioCacheService): the client casts it and
 * takes the service from serviceReference.
 */
public class ServiceBinder extends Binder
{
  public final WeakReference<Service> serviceReference;

  public ServiceBinder(Service service)
  {
    serviceReference = new WeakReference<Service>(service);
  }
}
