package org.velriren.ee.devtool;

import java.io.IOException;
import java.util.UUID;

import lib.com.fasterxml.jackson.databind.JsonNode;
import lib.com.fasterxml.jackson.databind.ObjectMapper;

import org.velriren.ee.commons.TextEscaper;
import org.velriren.ee.commons.app.HttpDetails;

/**
 * The HTTP request details of one finding (the JSON list of HttpInfo groups that
 * {@link HttpDetails#getHttpDetails()} gives), rendered into toolbar/httpdetails.html.
 */
public class DevtoolHttpDetails {

    private final HttpDetails details;
    private final UUID id;

    public DevtoolHttpDetails(HttpDetails details, UUID id) {
        this.details = details;
        this.id = id;
    }

    public String generateToolbar() {
        HtmlTemplate template = DevtoolUtils.templator(DevtoolUtils.readHtmlFile("toolbar/httpdetails.html"));
        template.set("id", id);
        String json = details == null ? null : details.getHttpDetails();
        if (json == null || json.length() == 0) {
            template.enable("notFound");
            return template.render();
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (JsonNode group : new ObjectMapper().readTree(json)) {
                sb.append("<h3>").append(text(group.path("title")))
                        .append(" <small>").append(text(group.path("detail"))).append("</small></h3>\n")
                        .append("<table>\n");
                for (JsonNode pair : group.path("values")) {
                    sb.append("<tr><td>").append(text(pair.path("name")))
                            .append("</td><td>").append(text(pair.path("value")))
                            .append("</td></tr>\n");
                }
                sb.append("</table>\n");
            }
        } catch (IOException e) {
            template.enable("notFound");
            return template.render();
        }
        template.set("details", sb);
        template.enable("found");
        return template.render();
    }

    private static String text(JsonNode node) {
        return node.isValueNode() && !node.isNull() ? TextEscaper.escape(node.asText()) : "";
    }
}
