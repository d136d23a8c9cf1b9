package z9.config;

/** Configuration of the Mobile Credential Cloud API driver. */
public class MobileCredCloudApiPublisherConfig {
    private WebServerConfig webServerConfig = new WebServerConfig();
    private int numExecutorThreads = 4;

    public WebServerConfig getWebServerConfig() {
        return webServerConfig;
    }

    public void setWebServerConfig(WebServerConfig webServerConfig) {
        this.webServerConfig = webServerConfig;
    }

    public int getNumExecutorThreads() {
        return numExecutorThreads;
    }

    public void setNumExecutorThreads(int numExecutorThreads) {
        this.numExecutorThreads = numExecutorThreads;
    }
}
