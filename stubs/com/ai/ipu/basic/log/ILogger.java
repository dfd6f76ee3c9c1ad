// Stand-in for the maker's library com.ai.ipu.basic, which no registry serves: only the called member.
package com.ai.ipu.basic.log;

public interface ILogger {

    void error(String message);
}
