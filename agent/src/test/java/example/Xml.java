package example;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/** Application code parsing XML with the JDK's default parser settings. */
public class Xml {

	public static String text(String document) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(document.getBytes("UTF-8"))).getDocumentElement().getTextContent();
	}
}
