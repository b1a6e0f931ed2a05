package config;

import java.io.Serializable;

/**
 * Parameters of one web API call: where it goes, how, for which package, and its poll interval in
 * seconds. Travels to WatermarkService as the extra "api_params".
 */
public class ApiParams implements Serializable {
    public String url;
    public String method;
    public String packageName;
    public Integer timeout;
}
