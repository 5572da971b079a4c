package crawler.common.sharepoint;

import java.io.Closeable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * Holds one SOAP service per endpoint and service class.
 */
public class SoapServiceCache {

  private final Map<String, Object> services = new ConcurrentHashMap<>();

  /** Returns the service of this class already held for the endpoint, else holds the one given. */
  @SuppressWarnings("unchecked")
  public <T> T getService(String endpoint, T service) {
    return (T) services.computeIfAbsent(service.getClass().getName() + " " + endpoint, key -> service);
  }

  public void close() {
    for (Object service : services.values()) {
      if (service instanceof Closeable) {
        IOUtils.closeQuietly((Closeable) service);
      }
    }
    services.clear();
  }
}
