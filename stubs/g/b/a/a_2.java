/*
 * Stand-in for the XML reader of the original build, under its minified names: the same pull
 * parser as xml.parser.impl.XmlParser.
 */
package g.b.a;

import xml.parser.impl.XmlParser;

import java.io.InputStream;

public class a_2 extends XmlParser implements g.c.a.a_2 {
    @Override
    public void a(InputStream is, String encoding) throws Exception {
        setInput(is, encoding);
    }

    @Override
    public int d() {
        return next();
    }

    @Override
    public int h() {
        return getEventType();
    }

    @Override
    public String a() {
        return getName();
    }

    @Override
    public int f() {
        return getAttributeCount();
    }

    @Override
    public String a(int index) {
        return getAttributeName(index);
    }

    @Override
    public String b(int index) {
        return getAttributeValue(index);
    }

    @Override
    public String g() {
        try {
            return parser.nextText();
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
