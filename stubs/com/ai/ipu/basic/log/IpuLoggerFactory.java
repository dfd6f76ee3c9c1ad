// Stand-in for the maker's library com.ai.ipu.basic, which no registry serves: hands on to
// java.util.logging, with a logger named after the class and error logged at SEVERE.
package com.ai.ipu.basic.log;

import java.util.logging.Logger;

public class IpuLoggerFactory {

    private IpuLoggerFactory() {
    }

    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return logger::severe;
    }
}
