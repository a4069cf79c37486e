/*
 * Rewrites manialink XML pages before sending them to the dedicated server through a
 * NadeoController, and remembers which script owns each page. addManialinkPage parses a page with
 * one shared pull parser, forces the root manialink tag to carry the caller's id, and swaps each
 * numeric action for a fresh number from ManialinkIdHandler. getAction and getManialinkId later
 * turn such a number back into the script's own action and page id. closeManialinkofScript drops a
 * script's mappings and sends an empty manialink under each of its ids. All callers share the
 * single instance from getInstance.
 */
package com.belrelix.trackmania.manager;

import com.belrelix.trackmania.controller.NadeoController;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.kxml.io.XmlWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ManialinkManager2 {
		
	/**
	 * Three tables link generated action numbers to the original action and page id, and page ids
	 * to the script that showed them. Numbers come from one counter that starts at 1 and only ever
	 * increases, so clear() does not make them repeat.
	 */
	public static class ManialinkIdHandler {
		protected Map<Integer, Integer> actionsByOnyxActions = null;
		protected Map<Integer, String> manialinkIdsByOnyxActions = null;
		protected Map<String, String> scriptsByManialinkIds = null;
		protected int nextOnyxActionId = 1;
		
		public ManialinkIdHandler() {
			this.actionsByOnyxActions = new Hashtable<Integer, Integer>();
			this.manialinkIdsByOnyxActions = new Hashtable<Integer, String>();
			this.scriptsByManialinkIds = new Hashtable<String, String>();
		}
		
		/**
		 * Each call takes the next counter value, so two pages both using action 3 get different
		 * numbers, e.g. 1 and 2, each mapping back to 3 and its own page id. The page's owner is
		 * overwritten by the latest script that used that id.
		 */
		public int generateOnyxActionId(String script, String manialinkId, int action) {
			int onyxActionId = nextOnyxActionId++;
			this.actionsByOnyxActions.put(onyxActionId, action);
			this.manialinkIdsByOnyxActions.put(onyxActionId, manialinkId);
			this.scriptsByManialinkIds.put(manialinkId, script);
			return onyxActionId;
		}
		
		public int getAction(int onyxAction) {
			return this.actionsByOnyxActions.get(onyxAction);
		}
		
		public String getManialinkId(int onyxAction) {
			return this.manialinkIdsByOnyxActions.get(onyxAction);
		}
		
		/**
		 * Collects every page id owned by the given script, then deletes, through the iterators so
		 * the walks stay valid, that id's owner entry and each action number pointing at it.
		 * Returns the ids so the caller can close those pages; an unknown script yields an empty
		 * list.
		 */
		public List<String> removeManialinkIds(String script) {
			List<String> list = new ArrayList<String>();
			for(Iterator<String> it = this.scriptsByManialinkIds.keySet().iterator(); it.hasNext();) {
				String mID = it.next();
				String scriptNyx = this.scriptsByManialinkIds.get(mID);
				if (scriptNyx.equals(script)) {
					list.add(mID);
					for(Iterator<Integer> it2 = this.manialinkIdsByOnyxActions.keySet().iterator(); it2.hasNext(); ) {
						int onyxAction = it2.next();
						String manialinkId = this.manialinkIdsByOnyxActions.get(onyxAction);
						if (manialinkId.equals(mID)) {
							it2.remove();
							this.actionsByOnyxActions.remove(onyxAction);
						}
					}
					it.remove();
				}
			}
			return list;
		}
		
		public void clear() {
			this.actionsByOnyxActions.clear();
			this.manialinkIdsByOnyxActions.clear();
			this.scriptsByManialinkIds.clear();
		}
	}
	
	
	protected static ManialinkManager2 instance = new ManialinkManager2();	
	private XmlPullParser parser = null;
	protected ManialinkIdHandler manialinkIdHandler = null;
	
	protected ManialinkManager2() {
		try {
			// Selects the kXML2 pull parser through a JVM-wide system property before the factory
			// is created, and turns on namespace processing. If creation fails the error is only
			// logged and parser stays null, which makes addManialinkPage return false.
			System.setProperty(XmlPullParserFactory.PROPERTY_NAME,
					"org.kxml2.io.KXmlParser");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(
					System.getProperty(XmlPullParserFactory.PROPERTY_NAME),
					null);
			factory.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser = factory.newPullParser();
		} catch (Exception e) {
			Logger.getLogger(ManialinkManager2.class.getName()).log(Level.SEVERE, "Could not create the manialink parser", e);
		}
		this.manialinkIdHandler = new ManialinkIdHandler();
	}
	
	public static ManialinkManager2 getInstance() {
		return instance;
	}
	
			
	/**
	 * Synchronized because the single parser instance holds the input of the current call. The
	 * output is rebuilt tag by tag from the parse events, with tag and attribute names lowercased.
	 * An empty login sends through sendDisplayManialinkPage, and any other login through the
	 * ToLogin variant.
	 */
	public synchronized boolean addManialinkPage(NadeoController nadeoController, String id, String script, String page, String login) throws Exception {
		if(parser == null)
			return false;		
		parser.setInput(new StringReader(page));		
		StringWriter sw = new StringWriter();
		XmlWriter writer = new XmlWriter(sw);				
		int type = 0;		
		String manialinkId = null;
		while((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if(type == XmlPullParser.START_TAG) {					
				String tagName = parser.getName().toLowerCase();				
				writer.startTag(tagName);					
				// The caller's id is written on the manialink tag itself, and any id attribute the
				// page carried there is skipped below, so <manialink id='x'> sent with id 'menu'
				// comes out as id='menu'.
				if(tagName.equals("manialink")) {
					manialinkId = id;
					writer.attribute("id", id);
				}
				for(int i=0; i<parser.getAttributeCount(); i++) {
					String attrName = parser.getAttributeName(i).toLowerCase();
					String attrValue = parser.getAttributeValue(i);
					// Numeric actions are replaced by generated ids that map back to the original action
					if(attrName.equals("action") && manialinkId != null) {
						// manialinkId is set only once a manialink tag has opened, so actions
						// before it stay untouched; a non-numeric value such as 'abc' is logged
						// and written unchanged.
						try {
							int action = Integer.parseInt(attrValue);
							attrValue = ""+this.manialinkIdHandler.generateOnyxActionId(script, manialinkId, action);
						} catch(NumberFormatException nfe) {
							Logger.getLogger(ManialinkManager2.class.getName()).log(Level.SEVERE, "The attribute "+attrName+ " value(" + attrValue+") is not an integer");
						}						
					}
					if(!(attrName.equals("id") && tagName.equals("manialink")))
						writer.attribute(attrName, attrValue);
				}				
			}
			if(type == XmlPullParser.END_TAG) {
				writer.endTag();
			}
			if(type == XmlPullParser.TEXT) {
				writer.write(parser.getText());
			}
		}		
		writer.close();
		// A page with no manialink tag is parsed fully but never sent, and no action numbers were
		// generated for it because manialinkId stayed null.
		if(manialinkId == null) {
			Logger.getLogger(ManialinkManager2.class.getName()).log(Level.SEVERE, "The manialink does not contain any id, please follow the synthax <manialink posx='x' posy='y' id='MANIALINK_ID'> ");
			return false;
		}
		if(login.length() == 0)
			return nadeoController.sendDisplayManialinkPage(sw.toString(), 0, false);
		else
			return nadeoController.sendDisplayManialinkPageToLogin(login, sw.toString(), 0, false);
	}
	
	/**
	 * Always returns true, whatever the individual sends return; each close goes out with an empty
	 * login.
	 */
	public synchronized boolean closeManialinkofScript(NadeoController nadeoController, String script) throws Exception {
		List<String> manialinkIds = this.manialinkIdHandler.removeManialinkIds(script);
		for(String manialinkId : manialinkIds) {
			closeManialinkPage(nadeoController, manialinkId, "");
		}			
		return true;
	}
	
	public boolean closeManialinkPage(NadeoController nadeoController, String id, String login) throws Exception{
		// The closing message is an empty manialink carrying the page's id; this method leaves the
		// action mappings untouched, unlike closeManialinkofScript.
		String closingManialink = "<manialink id='"+id+"'></manialink>";
		if(login.length() == 0)
			return nadeoController.sendDisplayManialinkPage(closingManialink, 0, false);
		else
			return nadeoController.sendDisplayManialinkPageToLogin(login, closingManialink, 0, false);
	}
	
	public String getManialinkId(int onyxAction) {
		return this.manialinkIdHandler.getManialinkId(onyxAction);
	}
	
	public int getAction(int onyxAction) {
		return this.manialinkIdHandler.getAction(onyxAction);
	}
	
	/**
	 * Forgets every mapping without closing any page on the server; the action counter keeps
	 * counting.
	 */
	public void empty() {
		this.manialinkIdHandler.clear();
	}

}
