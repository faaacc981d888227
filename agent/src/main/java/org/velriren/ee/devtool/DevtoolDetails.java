package org.velriren.ee.devtool;

import java.util.List;
import java.util.UUID;

import org.velriren.ee.commons.TextEscaper;
import org.velriren.ee.commons.app.model.VulnerabilityOriginType;
import org.velriren.ee.commons.threat.PropagationDetail;
import org.velriren.ee.commons.threat.SourceCodeVulnerability;

/**
 * One source code vulnerability with the steps its tainted value went through, rendered into
 * toolbar/details.html.
 */
public class DevtoolDetails {

    private final SourceCodeVulnerability vulnerability;
    private final UUID id;

    public DevtoolDetails(SourceCodeVulnerability vulnerability, UUID id) {
        this.vulnerability = vulnerability;
        this.id = id;
    }

    public String generateToolbar() {
        HtmlTemplate template = DevtoolUtils.templator(DevtoolUtils.readHtmlFile("toolbar/details.html"));
        template.set("id", id);
        if (vulnerability == null) {
            template.enable("notFound");
            return template.render();
        }
        template.enable("found");
        template.set("name", vulnerability.getType().getDisplayName());
        template.set("type", vulnerability.getType().toString());
        template.set("score", vulnerability.getScore());
        template.set("hash", vulnerability.getHash());
        template.set("uri", vulnerability.getUrl() != null ? TextEscaper.escape(vulnerability.getUrl()) : "-");
        template.set("origin", vulnerability.getOrigin());
        if (vulnerability.getHttpParameterName() != null) {
            template.set("param", TextEscaper.escape(vulnerability.getHttpParameterName()));
            template.set("label", VulnerabilityOriginType.toString(vulnerability.getParamType()));
            template.enable("param");
        }
        if (vulnerability.getTaintedValue() != null) {
            template.set("value", TextEscaper.escape(vulnerability.getTaintedValue()));
            template.enable("value");
        }
        if (vulnerability.getClassName() != null) {
            template.set("class", vulnerability.getClassName());
            template.set("line", vulnerability.getLineNumber());
            template.enable("where");
        }
        List<PropagationDetail> details = vulnerability.getDetails();
        if (details == null || details.isEmpty()) {
            template.enable("noDetails");
        } else {
            template.set("details", detailsHtml(details));
            template.enable("details");
        }
        return template.render();
    }

    /**
     * One table row per step: the object type, its identity, the tainted value and the stack where
     * it was seen.
     */
    private static String detailsHtml(List<PropagationDetail> details) {
        StringBuilder sb = new StringBuilder();
        for (PropagationDetail detail : details) {
            sb.append("<tr><td>")
                    .append(detail.getObjectType() != null ? detail.getObjectType().getName() : "")
                    .append("@").append(Integer.toHexString(detail.getIdentity()))
                    .append("</td><td>").append(detail.getTaintedValue() != null ? TextEscaper.escape(detail.getTaintedValue()) : "")
                    .append("</td><td>");
            StackTraceElement[] stack = detail.getStack();
            if (stack != null) {
                for (int i = 0; i < stack.length; i++) {
                    if (i > 0) {
                        sb.append("<br>");
                    }
                    sb.append(TextEscaper.escape(stack[i].toString()));
                }
            }
            sb.append("</td></tr>\n");
        }
        return sb.toString();
    }
}
