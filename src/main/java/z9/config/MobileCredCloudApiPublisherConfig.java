/*
 * Settings of the cloud API driver as bound from JSON: a web server object that is non-null unless
 * the JSON sets it to null, and an optional thread count.
 */
package z9.config;

/** Configuration of the Mobile Credential Cloud API driver. */
public class MobileCredCloudApiPublisherConfig {
    private WebServerConfig webServerConfig = new WebServerConfig();
    /**
     * Boxed, so an absent member stays null and can be told apart from an explicit 0.
     */
    private Integer numExecutorThreads;

    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

    public void setWebServerConfig(WebServerConfig webServerConfig) {
        this.webServerConfig = webServerConfig;
    }

    public Integer getNumExecutorThreads() {
        return numExecutorThreads;
    }

    public void setNumExecutorThreads(Integer numExecutorThreads) {
        this.numExecutorThreads = numExecutorThreads;
    }
}
