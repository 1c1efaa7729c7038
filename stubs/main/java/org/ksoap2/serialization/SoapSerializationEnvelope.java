/*
 * Replacement for the ksoap2 library (not served by any registry here): writes a SoapObject as the
 * envelope's body and reads the answer's body back into SoapObjects and SoapPrimitives.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.util.Base64;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** Properties in the request's namespace, without type attributes, as .NET services want. */
    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first element inside the answer's element: the result of the call. */
    public Object getResponse() throws IOException {
        SoapObject answer = (SoapObject) bodyIn;
        return answer.getPropertyCount() == 0 ? null : answer.getProperty(0);
    }

    /** Writes the envelope with bodyOut in its body. */
    public void write(Document document) {
        Element envelope = document.createElementNS(ENV, "soap:Envelope");
        document.appendChild(envelope);
        Element body = document.createElementNS(ENV, "soap:Body");
        if (encodingStyle != null) body.setAttributeNS(ENV, "soap:encodingStyle", encodingStyle);
        envelope.appendChild(body);

        SoapObject request = (SoapObject) bodyOut;
        Element method = document.createElementNS(request.getNamespace(), request.getName());
        body.appendChild(method);
        for (PropertyInfo property : request.properties) {
            Element element = document.createElementNS(dotNet ? request.getNamespace() : null, property.name);
            Object value = property.getValue();
            if (value == null) {
                element.setAttributeNS(XSI, "i:nil", "true");
            } else if (value instanceof byte[]) {
                if (!base64) throw new RuntimeException("Cannot serialize: " + value);
                element.setTextContent(Base64.getEncoder().encodeToString((byte[]) value));
            } else {
                element.setTextContent(value.toString());
            }
            method.appendChild(element);
        }
    }

    /** Reads the answer's element from the body; a fault is thrown. */
    public void read(Document document) throws IOException {
        Element body = firstElement(document.getDocumentElement());
        Element answer = body == null ? null : firstElement(body);
        if (answer == null || !"Body".equals(body.getLocalName()))
            throw new IOException("No answer in the SOAP body");
        if ("Fault".equals(answer.getLocalName()))
            throw new IOException("SOAP fault: " + answer.getTextContent().trim());
        bodyIn = parse(answer);
    }

    private static Object parse(Element element) {
        if (firstElement(element) == null)
            return new SoapPrimitive(element.getTextContent());
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                PropertyInfo property = new PropertyInfo();
                property.setName(child.getLocalName());
                property.setValue(parse((Element) child));
                object.addProperty(property);
            }
        }
        return object;
    }

    private static Element firstElement(Element parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element) return (Element) child;
        return null;
    }
}
