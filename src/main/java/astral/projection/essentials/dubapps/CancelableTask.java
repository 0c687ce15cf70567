package astral.projection.essentials.dubapps;

/** A job that can be asked to stop; long loops check isCancelled() between steps. */
public interface CancelableTask
{
  void cancel();

  boolean isCancelled();
}
