// Stand-in for the maker's library com.ai.ipu.basic, which no registry serves: a plain marker.
package com.ai.ipu.basic.doc;

public @interface NonJavaDoc {
}
