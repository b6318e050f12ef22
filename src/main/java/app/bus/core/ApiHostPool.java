/*
 * Hands out four fixed API host names in random order, each at most once; hasHosts tells a caller
 * whether any remain to try.
 */
package app.bus.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

public class ApiHostPool {
  Context context;
  Random random = new Random();
  ArrayList<String> hosts;

  public ApiHostPool(Context ctx) {
    context = ctx;
    hosts = new ArrayList<String>();
    hosts.add("api1.transit.example");
    hosts.add("api2.transit.example");
    hosts.add("api3.transit.example");
    hosts.add("api0.transit.example");
  }

  // picks and removes a random host; null once all are used
  public String nextHost() {
    if (hosts.size() == 0)
      return null;
    int index = random.nextInt(hosts.size());
    // Removing the chosen host shrinks the pool, so one instance returns each host only once.
    return hosts.remove(index);
  }

  public boolean hasHosts() {
    return hosts.size() == 0 ? false : true;
  }
}
