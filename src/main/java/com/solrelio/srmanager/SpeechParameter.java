/*
 * Holds a tree of named speech parameters and renders it as text or sends it across an Android
 * Parcel. A Value node carries a string, and a List node carries child parameters. toString picks
 * the rendering by the semantic interpretation type: literal interpretation yields the JSON-like
 * form from toJsonString, EcmaScript yields the name listing from toCodeString, and any other
 * type, including null, throws. All three renderers walk the children depth-first in list order.
 * The two indented renderers pass an indent level down, so each nesting level adds two spaces.
 */
package com.solrelio.srmanager;

import android.os.Parcel;
import android.os.Parcelable;

import com.solrelio.srmanager.grammar.ESemanticInterpretType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpeechParameter implements Parcelable {

    /**
     * A Value node is a leaf rendered from m_value, and a List node is rendered from m_children; a
     * new instance starts as List.
     */
    public enum SpeechParameterType {
        Value,
        List
    };
    
    
    private String m_name = null;
    private String m_value = null;
    private SpeechParameterType m_type = SpeechParameterType.List;
    private List<SpeechParameter> m_children = new ArrayList<SpeechParameter>();
    private boolean isTemp = false;
    /**
     * Null by default, so toString throws until a type is set.
     */
    private ESemanticInterpretType m_interpretType;
    

    public SpeechParameter() {
        
    }
    
    public String getName() {
        return m_name;
    }
    public void setName(String m_name) {
        this.m_name = m_name;
    }
    public String getValue() {
        return m_value;
    }
    public void setValue(String m_value) {
        this.m_value = m_value;
    }
    public SpeechParameterType getType() {
        return m_type;
    }
    public void setType(SpeechParameterType m_type) {
        this.m_type = m_type;
    }
    public List<SpeechParameter> getSubParameters() {
        return m_children;
    }
    public void setChildren(List<SpeechParameter> m_children) {
        this.m_children = m_children;
    }
    boolean getIsTemp() {
        return isTemp;
    }
    void setIsTemp(boolean isTemp) {
        this.isTemp = isTemp;
    }
    
    public ESemanticInterpretType getInterpretType() {
        return m_interpretType;
    }
    public void setInterpretType(ESemanticInterpretType m_interpretType) {
        this.m_interpretType = m_interpretType;
    }

    @Override
    public String toString() {
        if(m_interpretType == ESemanticInterpretType.ESI_Literals)
        {
            return toJsonString(0, true);
        }
        else if(m_interpretType == ESemanticInterpretType.ESI_EcmaScript)
        {
            return toCodeString();
        }
        throw new IllegalStateException("Unsupported semantic interpretation type");
    }

    /**
     * One indent level; a level of n writes this n times, so level 2 is four spaces.
     */
    static private final String m_indent = "  ";

    public String toCodeString() {
        StringBuilder res = new StringBuilder();
        toCodeString(res);
        return res.toString();
    }

    /**
     * Appends the name on its own line when it is non-empty, then recurses into each child in
     * order, but only for List nodes; a Value node's m_value is not written. For example, a List
     * 'a' with children 'b' and 'c' gives "a\nb\nc\n".
     */
    private void toCodeString(StringBuilder builder) {

        if(m_name != null && !m_name.isEmpty())
        {
            builder.append(m_name);
            builder.append('\n');
        }
        
        if (m_type == SpeechParameter.SpeechParameterType.List) {

            Iterator<SpeechParameter> it = m_children.iterator();
            while(it.hasNext()) {
                SpeechParameter param = it.next();
                param.toCodeString(builder);
            } 
        }
    }
    
    /**
     * Builds XML-like text for this node at the given indent level. A Value node gives one line
     * with its trimmed value between tags. A List node puts each child on a new line one level
     * deeper, then closes on its own line at this node's level. For example, List 'a' holding
     * Value 'b' = ' 1 ' at level 0 gives "<a>\n  <b>1</b>\n</a>". A null name gives empty tags
     * such as <>.
     */
    public String toXMLString(int indent) {

        StringBuilder builder = new StringBuilder();
        
        // write indent
        for (int i = 0; i < indent; i++)
            builder.append(m_indent);

        String name = m_name == null ? "" : m_name.trim();

        // write start tag
        builder.append('<');
        builder.append(name);
        builder.append('>');

        if (m_type == SpeechParameter.SpeechParameterType.Value) {

            String value = m_value == null ? "" : m_value.trim();
            builder.append(value);
        }
        else {

            if (m_children != null && m_children.size() > 0) {
                
                // indent is a local copy, so raising it here affects only the children; it is
                // lowered again before the closing tag is indented.
                indent++;
                Iterator<SpeechParameter> it = m_children.iterator();
                while (it.hasNext()) {

                    SpeechParameter param = it.next();
                    String indentedXml = param.toXMLString(indent);
                    builder.append('\n');
                    builder.append(indentedXml);
                }
                indent--;
            }

            builder.append('\n');
            for (int i = 0; i < indent; i++)
                builder.append(m_indent);
        }

        // write end tag
        builder.append("</");
        builder.append(name);
        builder.append('>');

        return builder.toString();
    }
    
    /**
     * For a Value node, builds a 'name: value' line with the value trimmed and in single quotes.
     * For a List node, builds 'name: {', then the children one level deeper, then a closing brace
     * at this level. isLast suppresses the trailing comma, and toString passes true for the root.
     * For example, List 'a' with Values x='1' and y='2' at level 0 gives "a: {\n  x: '1',\n  y:
     * '2'\n}".
     */
    public String toJsonString(int indent, boolean isLast) {
        
        StringBuilder builder = new StringBuilder();
        
        // write indent
        for (int i = 0; i < indent; i++)
            builder.append(m_indent);

        String name = m_name == null ? "" : m_name.trim();

        builder.append(name);
        builder.append(": ");
        
        if (m_type == SpeechParameter.SpeechParameterType.Value) {

            String value = m_value == null ? "" : m_value.trim();
            builder.append("'");
            builder.append(value);
            builder.append("'");
        }
        else {
            builder.append('{');

            if (m_children != null && m_children.size() > 0) {
                
                indent++;
                int totalChildren = m_children.size();
                // Counted from 1, so the child whose position equals totalChildren is told it is
                // last and omits its comma.
                int currentChild = 1;
                Iterator<SpeechParameter> it = m_children.iterator();
                while (it.hasNext()) {

                    SpeechParameter param = it.next();
                    String indentedJson = param.toJsonString(indent, currentChild == totalChildren);
                    builder.append('\n');
                    builder.append(indentedJson);
                    currentChild++;
                }
                indent--;
            }

            builder.append('\n');
            for (int i = 0; i < indent; i++)
                builder.append(m_indent);
            
            // write end bracket
            builder.append('}');
        }

        // write comma if is not last
        if (!isLast) {

            builder.append(',');
        }        

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The Parcel constructor reads fields back by position, so this order must match it
        // exactly.
        out.writeString(m_name);
        out.writeString(m_value);
        // Enums travel as ordinals, with -1 standing for null; reordering SpeechParameterType or
        // ESemanticInterpretType changes what a stored ordinal decodes to.
        out.writeInt(m_type == null ? -1 : m_type.ordinal());
        out.writeList(m_children);
        out.writeByte((byte) (isTemp ? 1 : 0));
        out.writeInt(m_interpretType != null ? m_interpretType.ordinal() : -1);
    }

    protected SpeechParameter(Parcel in) {
        this.m_name = in.readString();
        this.m_value = in.readString();
        int typeOrdinal = in.readInt();
        this.m_type = typeOrdinal == -1 ? null : SpeechParameterType.values()[typeOrdinal];
        this.m_children = new ArrayList<SpeechParameter>();
        // The class loader lets readList recreate the nested SpeechParameter children, filling the
        // fresh list in place.
        in.readList(this.m_children, SpeechParameter.class.getClassLoader());
        this.isTemp = in.readByte() != 0;
        int interpretTypeOrdinal = in.readInt();
        this.m_interpretType = interpretTypeOrdinal == -1 ? null : ESemanticInterpretType.values()[interpretTypeOrdinal];
    }

    public static final Creator<SpeechParameter> CREATOR = new Creator<SpeechParameter>() {
        @Override
        public SpeechParameter createFromParcel(Parcel source) {
            return new SpeechParameter(source);
        }

        @Override
        public SpeechParameter[] newArray(int size) {
            return new SpeechParameter[size];
        }
    };
}
