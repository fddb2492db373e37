// Stand-in for the host server's XML element: not the host's code, written from what the plug-in calls.
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {

	private final String name;
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<Element> children = new ArrayList<>();

	public Element(String name) {
		// Interned, as the host does, so names can be compared with ==.
		this.name = name.intern();
	}

	public String getName() {
		return name;
	}

	public void setXMLNS(String xmlns) {
		setAttribute("xmlns", xmlns);
	}

	public Element getChild(String childName) {
		for (Element child : children) {
			if (child.name.equals(childName)) {
				return child;
			}
		}
		return null;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public String getAttributeStaticStr(String attName) {
		return attributes.get(attName);
	}

	public void setAttribute(String attName, String value) {
		attributes.put(attName, value);
	}

	@Override
	public Element clone() {
		Element copy = new Element(name);
		copy.attributes.putAll(attributes);
		for (Element child : children) {
			copy.addChild(child.clone());
		}
		return copy;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(v.replace("&", "&amp;")
				.replace("<", "&lt;").replace("\"", "&quot;")).append('"'));
		if (children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		children.forEach(sb::append);
		return sb.append("</").append(name).append('>').toString();
	}
}
