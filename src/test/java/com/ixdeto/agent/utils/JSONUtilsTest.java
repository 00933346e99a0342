package com.ixdeto.agent.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdeto.agent.HttpRequestEvent;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.slf4j.helpers.FormattingTuple;

public class JSONUtilsTest {

    @Test
    public void rendersCollectionsUrlsOwnAndOutsideObjects() throws Exception {
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("map", Collections.singletonMap("k", 1));
        input.put("list", Arrays.asList("a", 2));
        input.put("array", new int[] {1, 2});
        input.put("url", new URL("http://localhost/items"));
        input.put("own", new HttpRequestEvent("GET", "/hello"));
        input.put("outside", new FormattingTuple("hi"));

        assertEquals("{\"map\": {\"k\": 1}, \"list\": [\"a\", 2], \"array\": [1, 2], "
                + "\"url\": {\"$url\": \"http://localhost/items\"}, \"own\": {\"method\": \"GET\"}, "
                + "\"outside\": {\"$class\": \"FormattingTuple\", \"argArray\": null, \"throwable\": null, "
                + "\"message\": \"hi\"}}", JSONUtils.toJSONString(input));
    }

    public static class Node {
        public Object a;
        public Object b;
    }

    @Test
    public void cyclesSkippedValuesKeysAndPlainValuesGiveValidJson() {
        Node node = new Node();
        node.a = new Object[] {Arrays.asList(node)};
        node.b = node;
        Map<Object, Object> input = new LinkedHashMap<>();
        input.put(1, node);
        input.put(2, true);
        input.put(3, 1.5);
        input.put(4, "say \"hi\"\\\n");
        input.put(5, node);

        assertEquals("{\"1\": {\"a\": [[{}]]}, \"2\": true, \"3\": 1.5, \"4\": \"say \\\"hi\\\"\\\\\\u000a\"}",
                JSONUtils.toJSONString(input));
        assertTrue(JSONUtils.toJSONString(new GregorianCalendar(2026, 11, 12, 15, 30).getTime())
                .startsWith("\"2026-12-12 15:30:00 "));
    }
}
