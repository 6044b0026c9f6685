/*
 * Turns an OSM XML file into a TileIndex of buildings holding floors, rooms, room ways and nodes.
 * load reads the file twice: the first pass keeps relations tagged as building, level or room and
 * ways tagged roompart, with their member ids, and gathers the node ids they name; the second pass
 * keeps only those nodes. buildModel then resolves the ids from building down to node and inserts
 * each building into a new TileIndex. All maps are fields, so their content stays for a later load
 * on the same instance.
 */
package de.belvono.etit.sse.ginko.map;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import de.belvono.etit.sse.ginko.model.Building;
import de.belvono.etit.sse.ginko.model.Floor;
import de.belvono.etit.sse.ginko.model.Node;
import de.belvono.etit.sse.ginko.model.Tile2;
import de.belvono.etit.sse.ginko.model.TileIndex;
import de.belvono.etit.sse.ginko.model.Way;

public class OsmLoader implements MapLoader{
	
	/**
	 * Parsed objects by id in the first row; the second holds, under the same id, the member ids
	 * read for them. Each object is stored together with its list, so buildModel can fetch the
	 * list of any stored object.
	 */
	HashMap buildings,levels,areas,ways,nodes;
	HashMap buildingWayIds,buildingNodeIds,levelWayIds,areaWayIds,wayNodeIds;
	/**
	 * Node ids named by building relations or roompart ways; parseNode keeps only nodes listed
	 * here.
	 */
	List referencedNodeIds;
	TileIndex mapModel=null;
	
	public OsmLoader(){
		this.buildings = new HashMap();
		this.buildingWayIds = new HashMap();
		this.buildingNodeIds = new HashMap();
		this.levels = new HashMap();
		this.levelWayIds = new HashMap();
		this.areas = new HashMap();
		this.areaWayIds = new HashMap();
		this.ways = new HashMap();
		this.wayNodeIds = new HashMap();
		this.nodes = new HashMap();
		referencedNodeIds = new ArrayList();
	}
	
	private void buildModel(){
		// With no building relation no TileIndex is made, and load returns the earlier mapModel,
		// null on a new loader.
		if (!buildingWayIds.isEmpty()){
			mapModel = new TileIndex();
			Collection c = buildings.values();
			Iterator it = c.iterator();
			while(it.hasNext()){
				Tile2 building = (Tile2)it.next();
				// A building's non-node members are tried as level ids; ids that name no level
				// relation are skipped.
				Iterator wIt = ((List)buildingWayIds.get(building.id)).iterator();
				while(wIt.hasNext()){
					long levelId = (Long)wIt.next();
					Floor f = (Floor)levels.get(levelId);
					if(f != null){
						Iterator aIt = ((List)levelWayIds.get(f.id)).iterator();
						while(aIt.hasNext()){
							long areaId = (Long)aIt.next();
							Building r = (Building)areas.get(areaId);
							// Level members that are not room relations, such as an outline way, are
							// skipped.
							if(r == null) continue;
							Iterator rpIt = ((List)areaWayIds.get(areaId)).iterator();
							while(rpIt.hasNext()){
								long pathId = (Long)rpIt.next();
								Way w = (Way)ways.get(pathId);
								// Room members that are not roompart ways were not kept and are skipped.
								if(w == null) continue;
								
								Iterator rpnIt = ((List)wayNodeIds.get(pathId)).iterator();
								while(rpnIt.hasNext()){
									long pathNodeId = (Long)rpnIt.next();
									// Node ids follow the way's nd order, so the path keeps its
									// drawing order.
									w.addNode((Node)nodes.get(pathNodeId));
								}
								r.addPath(w);
														
							}
							f.addBuilding(r);							
						}
						// Keyed by the floor's own level number, which TileLayerRenderer matches
						// against the requested layer.
						building.addFloor(f.level,f);
					}
				}
				Iterator nIt = ((List)buildingNodeIds.get(building.id)).iterator();
				while(nIt.hasNext()){
					long nodeId = (Long)nIt.next();
					Node n = (Node)nodes.get(nodeId);
					if(n != null){
						building.addNode(n);
					}
				}
				mapModel.insert(building);
			}
		}
	}
	
	/**
	 * Called on a relation start tag; it reads through the relation's end tag and steps once past
	 * it, so load's loop must not advance again.
	 */
	private void parseRelation(XmlPullParser pull) throws IOException, XmlPullParserException{
		HashMap tags = new HashMap();
		List ways = new ArrayList();
		List nodes = new ArrayList();
		Boolean building = false,level = false,room=false;
		
		long fid = Long.valueOf(pull.getAttributeValue(null,"id"));

		pull.next();
		
		int eventType = pull.getEventType();
		
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
			case XmlPullParser.START_TAG:
				String elName = pull.getName();
				if (elName.equals("member")){
					Long ref = Long.parseLong(pull.getAttributeValue(null, "ref"));
					// Every non-node member type, way or relation, goes to ways; that is how a
					// building lists its level relations and a level its room relations.
					if (pull.getAttributeValue(null, "type").equals("node")){
						nodes.add(ref);
					}
					else{
						ways.add(ref);
					}
				}
				else if(elName.equals("tag")){
					String key = pull.getAttributeValue(null, "k");
					String val = pull.getAttributeValue(null, "v");
	
					tags.put(key, val);
					
					// Matching tags classify the relation; if several match, building beats level
					// and level beats room, as the end-tag branch tests them in that order.
					if (key.equals(buildingTag.getLeft()) && val.equals(buildingTag.getRight())){
						building = true;
					}
					else if (key.equals(levelTag.getLeft()) && val.equals(levelTag.getRight())){
						level = true;
					}
					else if (key.equals(areaTag.getLeft()) && val.equals(areaTag.getRight())){
						room = true;
					}	
				}
				
				pull.next();
				break;
				
			case XmlPullParser.END_TAG:
				elName = pull.getName();
				if(elName.equals("relation")){
					
					if(building){
						Tile2 b =  new Tile2(fid,tags);	
						
						this.buildings.put(fid, b);
						this.buildingWayIds.put(fid, ways);	
						this.buildingNodeIds.put(fid, nodes);
	
						referencedNodeIds.addAll(nodes);
					}
					else{
						if(level){
							Floor f =  new Floor(fid,tags);
							
							this.levels.put(fid, f);
							this.levelWayIds.put(fid, ways);
						}
						else if(room){
							Building r = new Building(fid,tags);
							
							this.areas.put(fid, r);
							this.areaWayIds.put(fid, ways);
						}
					}
					pull.next();
					return;
				}
				else{
					pull.next();
				}
				break;
				
			default:
				pull.next();
				break;
			}
			
			eventType = pull.getEventType();
		}
		
	}
	
	/**
	 * Same contract as parseRelation for a way; a tag keyed roompart, whatever its value, keeps
	 * the way, and others are dropped.
	 */
	private void parseWay(XmlPullParser pull) throws IOException, XmlPullParserException{
		HashMap tags = new HashMap();
		List nodes = new ArrayList();
		Boolean room=false;
		
		long fid = Long.valueOf((pull.getAttributeValue(null,"id")));
			
		pull.next();
		
		int eventType = pull.getEventType();
		
		while(eventType != XmlPullParser.END_DOCUMENT){
			switch(eventType){
			case XmlPullParser.START_TAG:
				String elName = pull.getName();
				if (elName.equals("nd")){
					Long ref = Long.parseLong(pull.getAttributeValue(null, "ref"));
					if(ref != null){
						nodes.add(ref);	
					}
				}
				else if(elName.equals("tag")){
					String key = pull.getAttributeValue(null, "k");
					tags.put(key, pull.getAttributeValue(null, "v"));
					
					if (key.equals("roompart")){
						room = true;
					}	
				}
				
				pull.next();
				break;
						
			case XmlPullParser.END_TAG:
				if(pull.getName().equals("way")){		
					if(room){ 
						Way w =  new Way(fid,tags);
						
						this.ways.put(fid, w);
						this.wayNodeIds.put(fid, nodes);

						Iterator it = nodes.iterator();
						while(it.hasNext()){
							long nid = (Long)it.next();
							// Keeps each node id once when several roompart ways share a node.
							if (!this.referencedNodeIds.contains(nid)){
								this.referencedNodeIds.add(nid);
							}
						}
					}
					pull.next();
					return;		
				}
				else{
					pull.next();
				}
				break;							
			default:
				pull.next();
				break;
			}
			
			eventType = pull.getEventType();
		}
	}
	
	/**
	 * Called on a node start tag. An unreferenced node returns at once, leaving the parser on that
	 * tag; a kept one is read up to its own end tag.
	 */
	private void parseNode(XmlPullParser pull) throws IOException, XmlPullParserException{
		long nodeId = Long.valueOf(pull.getAttributeValue(null, "id"));
		
		if(referencedNodeIds.contains(nodeId)){
			HashMap tags = new HashMap();
			
			double lon = Double.parseDouble(pull.getAttributeValue(null, "lon"));
			double lat = Double.parseDouble(pull.getAttributeValue(null, "lat"));
			
			int eventType = pull.getEventType();
			Boolean parse = false;
			// Reads the node's children until its own end tag or the end of the document
	        nodeLoop:
	        while(eventType != XmlPullParser.END_DOCUMENT){
	        	
	            eventType =  pull.next();
	            
	    		String elName;
	    		
	    		
	            switch(eventType){
	                case XmlPullParser.START_TAG:      
	                	elName = pull.getName();  
	                	if (elName.equals("tag")){
	        				String key = pull.getAttributeValue(null, "k");
	        				String val = pull.getAttributeValue(null, "v");
	        				tags.put(key, val);
	
	                	}
	                	parse = true;
	                    break;
	                    
	                case XmlPullParser.END_TAG:
	                	// parse marks an open child, so an end tag with parse false is the node's
	                	// own: for a node with one tag child the events, ignoring whitespace, are
	                	// START tag, END tag, END node, and the loop leaves at the third; a
	                	// self-closing node leaves at its first END_TAG.
	                	if (parse) {
	                		parse = false;
	                		break;
	                	}
	                	else if(parse == false){
		                    break nodeLoop;	
		                }   
	                default: break;                       
	            }
	        }
	        
	        Node n =  new Node(nodeId,tags,lon,lat);	
	        this.nodes.put(nodeId, n);
		}
				
	}
	
	@Override
	public TileIndex load(File datafile) {

		FileInputStream in = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);

			XmlPullParser pull = factory.newPullParser();

			in = new FileInputStream(datafile);
			pull.setInput(in, null);
			
			int eventType = pull.getEventType();
			
			// OSM files list nodes before ways and relations, so the needed node ids are known
			// only after this pass; the node pass therefore comes second.
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_TAG:
					String elName = pull.getName();
					
					if(elName.equals("relation")){
						parseRelation(pull);
					}
					else if (elName.equals("way")){	
						parseWay(pull);
					}
					else{
						pull.next();							
					}
					
					break;
					
				default:
					pull.next();
					break;
				}
				eventType = pull.getEventType();
			}
			
			// Parse nodes
			in.close();
			in = new FileInputStream(datafile);
			// The pull parser cannot rewind, so the second pass reads a fresh stream of the same
			// file.
			pull.setInput(in, null);
			eventType = pull.getEventType();
			
			while(eventType != XmlPullParser.END_DOCUMENT){
				switch(eventType){
				case XmlPullParser.START_TAG:
					String elName = pull.getName();
					
					if (elName.equals("node")){
						parseNode(pull);
						// parseNode stops on the node's end tag or, if unreferenced, its start
						// tag; this next moves on, and unread children are skipped as other start
						// tags.
						pull.next();
					}
					else{
						pull.next();							
					}
					break;
					
				default:
					pull.next();
					break;
				}
				eventType = pull.getEventType();
			}
			
			// Build internal representation
			buildModel();

		} catch (XmlPullParserException e) {

		} catch (FileNotFoundException e) {

		} catch (IOException e) {
			
		} finally {
			// The stream of the pass that ran last, or that failed, is closed here.
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}

		// After a parse or IO failure buildModel has not run, so this returns what mapModel held
		// before.
		return mapModel;
	}
}
