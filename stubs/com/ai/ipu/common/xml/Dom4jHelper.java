// Stand-in for the maker's library com.ai.ipu.common, which no registry serves. It parses the
// stream with dom4j and turns each element into a map: "<name>_attr" holds its attributes and
// "<name>" the maps of its child elements, in document order. getAll() gives the root element.
package com.ai.ipu.common.xml;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Dom4jHelper {

    private final Element root;

    public Dom4jHelper(InputStream in) throws DocumentException {
        root = new SAXReader().read(in).getRootElement();
    }

    public Map<String, ?> getAll() {
        return toMap(root);
    }

    private static Map<String, Object> toMap(Element element) {
        Map<String, String> attrs = new HashMap<>();
        for (Attribute attr : element.attributes()) {
            attrs.put(attr.getName(), attr.getValue());
        }
        List<Map<String, Object>> children = new ArrayList<>();
        for (Element child : element.elements()) {
            children.add(toMap(child));
        }
        Map<String, Object> map = new HashMap<>();
        map.put(element.getName() + "_attr", attrs);
        map.put(element.getName(), children);
        return map;
    }
}
