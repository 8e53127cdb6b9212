/*
 * Runs the time-series service as a launcher application. main hands the arguments to the
 * inherited launch; startRunner builds a TimeSeriesWebService and starts it with a copy of the
 * configuration properties, and stopRunner stops it. getInfo reports that service's addresses and
 * the copied configuration. tsws and map are shared between these calls, so getInfo and stopRunner
 * need startRunner to have run first, or tsws is still null.
 */
package fr.belmerix.gind.timeseries.mongodb.launcher;

import fr.belmerix.gind.launcher.AbstractLauncher;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.timeseries.mongodb.server.TimeSeriesWebService;

import java.util.HashMap;
import java.util.Map;

public class TimeSeriesLauncher extends AbstractLauncher {
    private TimeSeriesWebService tsws = null;
    /**
     * Holds a copy of the last configuration passed to startRunner; getInfo prints it and the web
     * service is started from it.
     */
    private Map<String, Object> map = new HashMap<>();

    public static void main(String[] args) throws Exception {
        new TimeSeriesLauncher().launch(args);
    }

    @Override
    public String getInfo() {
        StringBuffer res = new StringBuffer();
        res.append("TimeSeries Service.\n");

        // retrieve addresses
        res.append("Number of services exposed: " + tsws.getAllAddresses().size() + "\n");
        res.append("\nList of services:\n");
        for (String address : tsws.getAllAddresses()) {
            res.append("\t- " + address + "\n");
        }

        // The configuration section is printed only when startRunner copied at least one property.
        if (!this.map.isEmpty()) {
            res.append("\nConfiguration:\n");
            for (Map.Entry<String, Object> entry : this.map.entrySet()) {
                res.append("\t" + entry.getKey() + " = " + entry.getValue() + "\n");
            }
        }

        return res.toString();
    }

    @Override
    public String getName() {
        return "TimeSeries Service";
    }

    @Override
    public String getPromptName() {
        return "TimeSeries";
    }

    public void startRunner(Configuration conf) throws Exception {
        this.tsws = new TimeSeriesWebService();

        // Cleared before copying so keys from an earlier start do not linger after a restart with
        // a different configuration.
        this.map.clear();
        this.map.putAll(conf.getProperties());
        // OK we start the server
        this.tsws.start(this.map);

    }

    public void stopRunner() throws Exception {
        this.tsws.stop();
    }

}
