package com.solrelio.srmanager.grammar;

import com.solrelio.mcs.logger.MCSLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;

/**
 * Turns an XML grammar made of grammar, rule, item, one-of, ruleref and tag elements into a
 * SpeechGrammarLocal. Only rule references within the same document are resolved.
 */
public class GrammarParser {
    private static final String SemanticECMAScript = "semantics/1.0";
    private static final String SemanticLiterals = "semantics/1.0-literals";
    private static final String TAG = "GrammarParser";

    /**
     * One counter supplies both rule IDs and item IDs and is never reset, so IDs are unique across
     * every grammar parsed in this process. All three static fields are shared between calls, and
     * the synchronized parseGrammar(InputStream, String) serializes their use.
     */
    private static int s_nextID = 1;
    private static HashMap<String, SpeechGrammarRule> m_rulesMap;
    private static ESemanticInterpretType m_interpretType;

    public synchronized static SpeechGrammarLocal parseGrammar(InputStream inputStream, String speechGrammarName) throws ParserException {
        SpeechGrammarLocal speechGrammar;

        // Features must be set on the factory before newDocumentBuilder is called, because the
        // builder takes its settings when it is created.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Refuse external entities and external DTDs where the parser supports it
        String[] unsafeFeatures = {
                "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd"
        };
        for (String feature : unsafeFeatures) {
            try {
                factory.setFeature(feature, false);
            } catch (ParserConfigurationException ignored) {
                // Feature not supported by this parser
            }
        }
        try {
            // Create document builder
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource(inputStream);
            Document document = builder.parse(inputSource);

            // Normalize document
            document.getDocumentElement().normalize();

            // Find root node
            NodeList grammarNodes = document.getElementsByTagName("grammar");
            // With no grammar element this is null and the attribute lookup below throws. The
            // catch-all handler wraps that into a ParserException.
            Node grammarNode = grammarNodes.item(0);

            // Get the "root" attribute
            String rootRuleId = getNodeAttribute(grammarNode, "root");
            if (rootRuleId != null) {
                rootRuleId = rootRuleId.trim();
            } else {
                rootRuleId = "";
            }

            // Get the tag-format attribute - supported types "semantics/1.0" and "semantics/1.0-literals"
            String tagFormat = getNodeAttribute(grammarNode, "tag-format");
            if (tagFormat != null) {
                // Lowercased with Locale.US so the result does not depend on the device locale.
                tagFormat = tagFormat.trim().toLowerCase(Locale.US);
            }

            if (tagFormat == null || tagFormat.length() == 0) {
                // Default tag-format is "semantics/1.0-literals"
                tagFormat = SemanticLiterals;
            }

            if (tagFormat.compareToIgnoreCase(SemanticLiterals) == 0) {
                m_interpretType = ESemanticInterpretType.ESI_Literals;
            } else if (tagFormat.compareToIgnoreCase(SemanticECMAScript) == 0) {
                m_interpretType = ESemanticInterpretType.ESI_EcmaScript;
            } else {
                throw new ParserException("Unsupported semantic intrepretation type: " + tagFormat);
            }

            // Create rules map
            m_rulesMap = new HashMap<String, SpeechGrammarRule>();

            // Get all the rules
            NodeList rulesList = document.getElementsByTagName("rule");
            // Collect the top-level rules into m_rulesMap
            int rulesCount = rulesList.getLength();
            for (int rule = 0; rule < rulesCount; ++rule) {
                Node ruleNode = rulesList.item(rule);
                // getID rejects a missing id. Because the map is being filled here, it also
                // rejects an id seen earlier.
                String ruleId = getID(ruleNode, m_rulesMap);
                // Insert empty (null) rule item into the m_rulesMap
                m_rulesMap.put(ruleId, null);
            }

            // 'Parse' the rules - convert them to SpeechGrammarRule objects
            parseRules(rulesList);

            // Create and build the speech grammar
            speechGrammar = new SpeechGrammarLocal(speechGrammarName);
            for (SpeechGrammarRule speechGrammarRule : m_rulesMap.values()) {
                speechGrammar.addGrammarRule(speechGrammarRule);

                // Check for root rule ID
                if (rootRuleId.compareTo(speechGrammarRule.getRuleName()) == 0) {
                    speechGrammar.setRootRule(speechGrammarRule.getRuleID());
                }
            }

            speechGrammar.setInterpretType(m_interpretType);
        } catch (ParserException e2) {
            MCSLogger.log(MCSLogger.eError, TAG, "ERROR while parsing input stream", e2);
            throw e2;
        } catch (Exception e) {
            MCSLogger.log(MCSLogger.eError, TAG, "ERROR while parsing input stream", e);
            throw new ParserException(e);
        }

        return speechGrammar;
    }

    private static String getID(Node ruleNode, HashMap<String, SpeechGrammarRule> rulesMap) throws ParserException {
        String ruleId = getNodeAttribute(ruleNode, "id");
        if (ruleId == null) {
            throw new ParserException("A rule misses ID attribute!");
        }
        if (rulesMap != null && rulesMap.containsKey(ruleId)) {
            throw new ParserException("Duplicated rule ID found: " + ruleId);
        }
        return ruleId;
    }

    private static String getNodeAttribute(Node node, String name) {
        String attributeValue = null;
        NamedNodeMap attributes = node.getAttributes();
        if (attributes != null) {
            Node attributeNode = attributes.getNamedItem(name);
            if (attributeNode != null) {
                attributeValue = attributeNode.getNodeValue();
            }
        }
        return attributeValue;
    }

    /**
     * Builds the rules in repeated passes. A rule whose ruleref points at a rule not yet built
     * returns null and is retried in the next pass. For example, if A refers to #B and comes
     * first, pass 1 builds only B and pass 2 builds A. If A and B refer to each other, pass 1
     * builds neither and the exception is thrown.
     */
    private static void parseRules(NodeList rulesList) throws ParserException {
        int rulesCount = rulesList.getLength();
        // Check for circular references.
        // This is done by counting the number of the updated rules during every cycle.
        // If there is no update of any of the rules in a given cycle, probably
        // a circular reference exists. In this case throw a ParserException.
        int rulesParsed = 0;
        while (rulesParsed < rulesCount) {
            int rulesUpdated = 0;
            for (int rule = 0; rule < rulesCount; ++rule) {
                Node ruleNode = rulesList.item(rule);
                // Passing a null map skips the duplicate check, since every ID is already a key
                // from the first scan.
                String ruleId = getID(ruleNode, null);
                SpeechGrammarRule speechGrammarRule = m_rulesMap.get(ruleId);
                if (speechGrammarRule == null) {
                    // Such rule was not 'parsed' before
                    speechGrammarRule = parseRule(ruleNode, ruleId);
                    if (speechGrammarRule != null) {
                        // Parsing this rule was successful (i.e. all the subrules it depends upon
                        // have been previously parsed)! Store it in the m_rulesMap
                        m_rulesMap.put(ruleId, speechGrammarRule);
                        // Get rule scope attribute
                        String scope = getNodeAttribute(ruleNode, "scope");
                        // A missing scope, or any value other than "public" in any letter case,
                        // leaves the rule non-public.
                        if (scope != null && scope.compareToIgnoreCase("public") == 0) {
                            speechGrammarRule.setIsPublic(true);
                        }
                        ++rulesUpdated;
                    }
                }
            }

            if (rulesUpdated == 0) {
                throw new ParserException("Circular reference between the rules found!");
            }
            // Each pass either builds at least one rule or throws, so there are at most rulesCount
            // passes.
            rulesParsed += rulesUpdated;
        }
    }

    /**
     * Returns null while a referenced rule is still unbuilt. IDs taken by items built before that
     * point are not reused, so IDs are not contiguous. The rule takes its ID after its items, so
     * its ID is larger than theirs.
     */
    private static SpeechGrammarRule parseRule(Node ruleNode, String ruleId) throws ParserException {
        SpeechGrammarRule rule = null;

        SpeechGrammarItem grammarItem = parseGrammarItem(ruleNode, ruleId);
        if (grammarItem != null) {
            rule = new SpeechGrammarRule(s_nextID++, ruleId);
            rule.setItem(grammarItem);
            // Only the rule's top group item gets this rule's ID; nested items are not updated
            // here.
            grammarItem.setParentRuleID(rule.getRuleID());
        }

        return rule;
    }

    private static SpeechGrammarItem parseNode(Node node, String ruleName) throws ParserException {
        SpeechGrammarItem result = null;
        String nodeName = node.getNodeName();
        String nodeValue = node.getNodeValue();

        if (nodeName.compareTo("item") == 0) {
            // Get the child item
            result = parseGrammarItem(node, ruleName);
        } else if (nodeName.compareTo("one-of") == 0) {
            // Create a one-of group item
            result = parseOneOf(node, ruleName);
        } else if (nodeName.compareTo("ruleref") == 0) {
            // Get the child item
            result = parseRuleRef(node);
        } else if (node instanceof Text && nodeValue != null) {
            // Whitespace-only text yields no item, which matches getNodeType.
            int nodeValueLength = nodeValue.trim().length();
            if (nodeValueLength > 0) {
                // Create grammar item with the value of this node
                result = new SpeechGrammarItem();
                result.setPhrase(nodeValue.trim());
                result.setSpeechGrammarItemID(s_nextID++);
            }
        }

        return result;
    }

    private static SpeechGrammarItem parseRuleRef(Node node) throws ParserException {
        String uri = getNodeAttribute(node, "uri");
        if (uri == null) {
            throw new ParserException("ref rule uri is not defined!");
        }

        uri = uri.trim();
        if (uri.isEmpty()) {
            throw new ParserException("ref rule uri is not defined!");
        }

        // Check if it starts with '#' - only references to the local id of the rule are supported
        SpeechGrammarItem result;
        if (uri.startsWith("#")) {
            // For example, "#greeting" refers to the rule with id "greeting".
            String ruleId = uri.substring(1);
            if (!m_rulesMap.containsKey(ruleId)) {
                throw new ParserException("Undefined rule ID used in ref rule uri: " + uri);

            }
            SpeechGrammarRule referencedRule = m_rulesMap.get(ruleId);
            if (referencedRule == null) {
                // Rule item is not defined yet
                return null;
            }
            // Returns the referenced rule's own item object, not a copy. One item can therefore
            // appear under several parents, and it keeps the referenced rule's parent rule ID.
            result = referencedRule.getItem();
        } else {
            throw new ParserException("Only local '#' ref rule uri is supported! Unsupported uri: " + uri);
        }

        return result;
    }

    private static SpeechGrammarItem parseOneOf(Node node, String ruleName) throws ParserException {
        SpeechGrammarItem item = parseGrammarItem(node, ruleName);
        if (item != null) {
            // Mark the group as of type OneOf
            ((SpeechGrammarGroupItem)item).setGroupType(ESGGroupType.GT_OneOf);
        }
        return item;
    }

    /**
     * Wraps the node's item, one-of, ruleref and non-blank text children, in document order, in a
     * new GT_List group; other children are ignored. Returns null as soon as any child is not
     * ready, so no partial group is kept.
     */
    private static SpeechGrammarItem parseGrammarItem(Node node, String ruleName) throws ParserException {
        SpeechGrammarItem result = null;
        NodeList children = node.getChildNodes();
        int childrenCount = children.getLength();

        List<SpeechGrammarItem> childItems = new ArrayList<SpeechGrammarItem>();
        boolean resultIsRuleRef = false;
        // Iterate through the children of the node
        for (int i = 0; i < childrenCount; i++) {
            Node child = children.item(i);
            ENodeType nodeType = getNodeType(child);

            if (nodeType == ENodeType.GrammarItem) {
                // Parse grammar item
                result = parseNode(child, ruleName);
                resultIsRuleRef = child.getNodeName().compareTo("ruleref") == 0;
                if (result == null) {
                    // Item is not parsed yet - we need to wait until ALL its children are valid
                    // in order to create the SpeechGrammarGroupItem object successfully
                    return null;
                } else {
                    childItems.add(result);
                }
            } else if (nodeType == ENodeType.Tag) {
                // Parse the tag node
                GrammarItemTag tag = getTag(child, ruleName);
                // A tag attaches to the item just before it if that item has no tag yet and is not
                // a rule reference; otherwise it gets its own item with an empty phrase. For example, "hello", tag a, tag b
                // gives "hello" tagged a, followed by an empty-phrase item tagged b. A tag with no
                // preceding item also gets its own item.
                if (result != null && !resultIsRuleRef && result.getTag() == null) {
                    // We can use this item to store the tag, it does not have a tag
                    result.setTag(tag);
                } else {
                    // The last result has a tag
                    result = new SpeechGrammarItem();
                    result.setPhrase("");
                    result.setSpeechGrammarItemID(s_nextID++);
                    result.setTag(tag);
                    childItems.add(result);
                }
            }
        }

        // Create a root list group item and assign all childItems as its children
        SpeechGrammarGroupItem root = new SpeechGrammarGroupItem();
        root.setGroupType(ESGGroupType.GT_List);
        root.setSpeechGrammarItemID(s_nextID++);
        root.getChildItems().addAll(childItems);
        result = root;

        return result;
    }

    /**
     * The tag text is trimmed and records the name of the rule it came from.
     */
    private static GrammarItemTag getTag(Node node, String ruleName) {
        GrammarItemTag tag;
        String text = node.getTextContent();
        if (text == null) {
            tag = null;
        } else {
            tag = new GrammarItemTag(text.trim(), ruleName);
        }
        return tag;
    }

    private enum ENodeType {
        GrammarItem,
        Tag,
        Unsupported

    }
    /**
     * Text nodes are identified by type and value, not by name. Blank text such as indentation
     * between elements, and any element not named here, is Unsupported and skipped.
     */
    private static ENodeType getNodeType(Node node) {
        String nodeName = node.getNodeName();
        String nodeValue = node.getNodeValue();

        if (nodeName.compareTo("item") == 0 ||
                nodeName.compareTo("one-of") == 0 ||
                nodeName.compareTo("ruleref") == 0) {
            return ENodeType.GrammarItem;
        } else if (node instanceof Text && nodeValue != null) {
            int nodeValueLength = nodeValue.trim().length();
            if(nodeValueLength > 0) {
                return ENodeType.GrammarItem;
            }
        } else if(nodeName.compareTo("tag") == 0) {
            return ENodeType.Tag;
        }
        return ENodeType.Unsupported;
    }

    public static class ParserException extends Exception {

        private static final long serialVersionUID = 9064368610596809972L;

        ParserException(String string) {
            super(string);
        }

        public ParserException(Exception e) {
            super(e);
        }

    }

    /**
     * A URL that cannot be opened is logged and gives null, but parse errors still throw
     * ParserException.
     */
    public static SpeechGrammarLocal parseGrammar(String grammarUrl, String grammarName) throws ParserException {
        SpeechGrammarLocal grammar = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(grammarUrl);
            inputStream = url.openStream();
        } catch (IOException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "ERROR while opening url: " + grammarUrl, e);
        }

        if(inputStream != null) {
            grammar = parseGrammar(inputStream, grammarName);
        }

        return grammar;
    }

    /**
     * A null encoding means UTF-8. An unsupported encoding is logged and gives null instead of
     * throwing.
     */
    public static SpeechGrammarLocal parseGrammar(String grammarContent, String contentEncoding, String grammarName) throws ParserException {
        if(contentEncoding == null) {
            contentEncoding = "UTF-8";
        }
        SpeechGrammarLocal grammar = null;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(grammarContent.getBytes(contentEncoding));
        } catch (UnsupportedEncodingException e) {
            MCSLogger.log(MCSLogger.eError, TAG, "UnsupportedEncodingException: " + contentEncoding, e);
        }

        if(inputStream != null) {
            grammar = parseGrammar(inputStream, grammarName);
        }

        return grammar;
    }
}
