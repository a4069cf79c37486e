/*
 * Loads a server configuration XML file into a DOM tree once, answers reads from that in-memory
 * tree, and writes the whole tree back to the same path after each change. The public getters and
 * setters all go through two private lookups. These find elements by tag name and accept only
 * those whose parent has a given tag, optionally also requiring that the parent holds a child
 * whose text equals a given value. The public methods log failures instead of throwing them, and
 * the getters then return empty strings. The file is not read again, so outside edits made after
 * construction are not seen and are overwritten by the next save.
 */
package com.belrelix.trackmania.nadeo;

import java.io.FileInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class mapping the XML Config file of the server.
 * 
 * It allows you to do RW action on the XML file. Take care of that.
 * 
 */
public class Config
{
	protected String path;
	protected Document doc;

	/**
	 * The file is parsed here, so a missing or malformed file makes the constructor throw and no
	 * instance is created; the stream is closed in the finally block whether parsing succeeds or
	 * not.
	 */
	public Config( String path ) throws Exception
	{
		this.path = path;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs while parsing
		factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
		factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
		factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
		factory.setExpandEntityReferences( false );
		DocumentBuilder builder = factory.newDocumentBuilder();

		FileInputStream fis = new FileInputStream( path );
		try
		{
			doc = builder.parse( fis );
		}
		finally
		{
			fis.close();
		}
	}

	public String getPath()
	{
		return path;
	}

	public void setLevelPassword( String level, String password )
	{
		try
		{
			// Picks the password element under a level element whose parent also holds a child
			// with the text of level; for example, level "Admin" selects the password beside the
			// Admin name. The tree is changed before save runs, so if saving fails the new value
			// stays in memory and is written by the next successful save.
			setTextContent( "password", "level", password, level );
			save();
		}
		catch( Exception e )
		{
			Logger.getLogger( Config.class.getName() ).log( Level.SEVERE, "Could not set the " + level + " Infos", e );
		}
	}

	public String getLevelPassword( String level )
	{
		String password = "";
		try
		{
			// An unknown level makes the lookup throw, which is logged and leaves the empty
			// default.
			password = getTextContent( "password", "level", level );
		}
		catch( Exception e )
		{
			Logger.getLogger( Config.class.getName() ).log( Level.SEVERE, "Could not get the " + level + " Infos", e );
		}

		return password;
	}

	public void setMasterServerInfos( String username, String password )
	{
		try
		{
			setTextContent( "login", "masterserver_account", username );
			setTextContent( "password", "masterserver_account", password );
			save();
		}
		catch( Exception e )
		{
			Logger.getLogger( Config.class.getName() ).log( Level.SEVERE, "Could not set the Master Server Infos", e );
		}
	}

	public String[] getMasterServerInfos()
	{
		// Index 0 is the login and index 1 the password; if the login lookup throws, the password
		// is not read and both stay empty, while if only the password lookup fails the login is
		// still returned.
		String[] masterServerInfos = new String[] { "", "" };
		try
		{
			masterServerInfos[ 0 ] = getTextContent( "login", "masterserver_account" );
			masterServerInfos[ 1 ] = getTextContent( "password", "masterserver_account" );
		}
		catch( Exception e )
		{
			Logger.getLogger( Config.class.getName() ).log( Level.SEVERE, "Could not get the Master Server Infos", e );
		}

		return masterServerInfos;
	}

	public String getSystemConfig( String key )
	{
		String systemConfig = "";
		try
		{
			// key is the tag name of an element whose parent is system_config.
			systemConfig = getTextContent( key, "system_config" );
		}
		catch( Exception e )
		{
			Logger.getLogger( Config.class.getName() ).log( Level.SEVERE, "Could not get the system config: " + key, e );
		}

		return systemConfig;
	}

	public void setSystemConfig( String key, String value )
	{
		try
		{
			setTextContent( key, "system_config", value );
			save();
		}
		catch( Exception e )
		{
			Logger.getLogger( Config.class.getName() ).log( Level.SEVERE, "Could not set the system config key: " + key, e );
		}
	}

	private String getTextContent( String node, String nodeParent ) throws Exception
	{
		return this.getTextContent( node, nodeParent, "" );
	}

	/**
	 * Returns the text of the first element named node, in document order, whose parent is
	 * nodeParent. When nextToValue is non-empty, the parent must also have some child node whose
	 * whole text equals nextToValue, and elements that fail this check are skipped. Throws when no
	 * element qualifies, which the public getters turn into an empty result.
	 */
	private String getTextContent( String node, String nodeParent, String nextToValue ) throws Exception
	{
		NodeList list = doc.getElementsByTagName( node );
		for( int i = 0; i < list.getLength(); i++ )
		{
			Element element = ( Element )list.item( i );

			if( ( ( Element )element.getParentNode() ).getTagName().equals( nodeParent ) )
			{
				// CHECK IF THE VALUE IS NEXT TO ANOTHER SPECIFIED
				if( nextToValue != null && nextToValue.length() != 0 )
				{
					Element parentElement = ( Element )element.getParentNode();
					NodeList children = parentElement.getChildNodes();
					boolean found = false;
					for( int j = 0; j < children.getLength(); j++ )
					{
						Node nNode = children.item( j );
						// A child element's text content includes the text of its descendants, and
						// whitespace text nodes between elements are children too, so only an
						// exact whole-text match counts.
						if( nNode.getTextContent().equals( nextToValue ) )
						{
							found = true;
						}
					}
					if( !found )
					{
						continue;
					}
				}
				return element.getTextContent();
			}
		}
		throw new Exception( "Node not Found" );
	}

	private void setTextContent( String node, String nodeParent, String value ) throws Exception
	{
		this.setTextContent( node, nodeParent, value, "" );
	}

	/**
	 * Uses the same filter as the lookup but does not stop at the first hit: it writes value into
	 * every matching element. When nothing matches, nothing changes and no exception is raised, so
	 * the calling setter still saves.
	 */
	private void setTextContent( String node, String nodeParent, String value, String nextToValue ) throws Exception
	{
		NodeList list = doc.getElementsByTagName( node );
		for( int i = 0; i < list.getLength(); i++ )
		{
			Element element = ( Element )list.item( i );
			if( ( ( Element )element.getParentNode() ).getTagName().equals( nodeParent ) )
			{
				// CHECK IF THE VALUE IS NEXT TO ANOTHER SPECIFIED
				if( nextToValue != null && nextToValue.length() != 0 )
				{
					Element parentElement = ( Element )element.getParentNode();
					NodeList children = parentElement.getChildNodes();
					boolean found = false;
					for( int j = 0; j < children.getLength(); j++ )
					{
						Node nNode = children.item( j );
						if( nNode.getTextContent().equals( nextToValue ) )
						{
							found = true;
						}
					}
					if( !found )
					{
						continue;
					}
				}
				element.setTextContent( value );
			}
		}
	}

	/**
	 * Serialises the whole in-memory tree with a default transformer to the file at path,
	 * replacing its contents.
	 */
	private void save() throws Exception
	{
		StreamResult result = new StreamResult( path );
		DOMSource source = new DOMSource( doc );
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		transformer.transform( source, result );
	}
}
