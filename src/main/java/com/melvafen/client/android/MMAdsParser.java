/*
 * Turns an XML ad response into MMAd objects and appends them to a list that the caller owns.
 * parse stores that list and the placeholder in fields, then streams the document through the
 * inner SAX handler. Each match element creates a new ad that is added to the list when the
 * element closes, while the text of named child elements fills that ad's fields. The list and
 * current ad sit on the parser instance, so one instance should not parse two documents at once.
 * Parse exceptions are rethrown to the caller.
 */
package com.melvafen.client.android;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class MMAdsParser {
	private ArrayList<MMAd> ads;
	private MMAd currentAd;
	private MMPlaceHolder parent;
	
	
	
/**
 * The list is appended to, never cleared, so earlier entries remain.
 */
public void parse(InputStream file,ArrayList<MMAd> ads,MMPlaceHolder placeholder) throws Exception  {
	this.ads=ads;
	this.parent=placeholder;
	try {
		
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Without namespaces some parsers leave localName empty.
        factory.setNamespaceAware(true);
        SAXParser saxParser = factory.newSAXParser();
        // do not resolve external entities from the downloaded document
        try {
            saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParser.getXMLReader().setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch(Exception ignored) {
        }
     
        // Parsing is synchronous, and every handler callback has finished before this returns.
        saxParser.parse(file, new DataHendler());
  
   } catch(Exception e) {
        throw e;
   }
	
  }

private class DataHendler extends DefaultHandler {
    //parser state
	StringBuffer value = new StringBuffer();
	boolean isGuid;
 

    public void characters(char[] ch, int start, int length) {
    	value.append(ch,start,length);
    }
 
    //when we start a new node
    public void startElement(String uri, String localName,  String qName, Attributes attributes) {
         if (localName.equals("match")) {
        	 currentAd=new MMAd(parent);
         }
         // Attributes exist only at the start tag, so the guid check is stored for endElement;
         // with <param name="guid">abc</param>, refAdrGuid becomes "abc", and any other param is
         // ignored.
         isGuid=localName.equals("param")&&"guid".equals(attributes.getValue("name"));  
       
       
         value.setLength(0); 
    }
 
    //When a node ends
    public void endElement(String uri, String localName, String qName) {
    	if(localName.equals("match")) {
       	 // The ad is added only after its child elements have set its fields.
       	 ads.add(currentAd);
        }
    	if(localName.equals("flightId")) {
    			currentAd.setFlightId(new String(value));
    	}
    	if(localName.equals("adId")) {
			currentAd.setAdId(new String(value));
    
    	}
   	 if(localName.equals("creativeUrl")) {
			// Both URLs arrive URL-encoded and are decoded, so "a%3Db" becomes "a=b"; other fields
			// are stored unchanged.
			currentAd.setCreativeURL(URLDecoder.decode(new String(value)));
	    }
    	
   	 if(localName.equals("eventName")) {
			currentAd.setActionName(new String(value));
	    }
   	 
   	 if(localName.equals("interactionUrl")) {
			currentAd.setInteractionUrl(URLDecoder.decode(new String(value)));
	    }
   	if(localName.equals("param")&&isGuid)
			currentAd.setRefAdrGuid(new String(value));
    }
    
    
    public void endDocument () {
           System.out.println("End Doc");
    }
 
    public void startDocument() {
           System.out.println("Start Doc");
    }
 
 
    /**
     * Parse problems are printed to standard output; the handler does not rethrow them.
     */
    public void warning(SAXParseException s){
           System.out.println(s.getMessage());
    }
 
    public void error(SAXParseException s){
           System.out.println(s.getMessage());
    }
 
    public void fatalError(SAXParseException s){
           System.out.println(s.getMessage());
    }                              
}
}
