/*
 * Reads numbered outline files so0000.coord and up from misc/strip/ into frames of polylines,
 * stacking each polyline 0.1 above the one before, and draws them with fainter lines linking each
 * point to the nearest point of the previous frame. Loading happens once in the constructor;
 * renderSelf compiles everything into one display list on its first call and replays it after
 * that. Lines starting with M become vertical marker sticks.
 */
package org.velrador.vis.visnode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.elvator.graph.Node;
import org.velrador.vis.Prefs;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * Renders a sequence of outline frames from misc/strip/ as stacked line strips.
 */
public class VisStrip extends VisNode {
	class Poly extends LinkedList<Vector3f> {};
	class Frame extends LinkedList<Poly>{};

	// this is static at runtime
	List<Frame> frames=new LinkedList<Frame>();
	List<Vector3f> markers = new LinkedList<Vector3f>();
	
	int dl; // display list

	public VisStrip(Node n,Vector3f p) {
		super(n,new Vector3f());
		loadWalls();
		radius=2000;		
	};

	// current parsing location
	float tx,ty,tz;
	float maxx, maxz, minx, minz;
	// and this is the scene we're talking about.
	String mapfile="misc/salon.coord";

	private void loadWalls() {
	float y=0;
	
	BufferedReader r = null;
	String line = null;
	
	File path=new File("misc/strip/");
	// The directory's entry count bounds the index, capped at 1200; a missing numbered file throws
	// before its Frame is created, so it is skipped without leaving an empty frame.
	int nFiles = path.listFiles().length;
	for(int i=0;i<nFiles && i<1200;i++) { 
		try {
			String name="misc/strip/so"+String.format("%1$04d",i)+".coord";
			
			if(Prefs.current.verbose) System.out.println(name);
			
			r=new BufferedReader(new FileReader(new File(name)));
			
			maxx=maxz=-100000;
			minx=minz=100000;
			
			Frame frame = new Frame();
			frames.add(frame);
				
			// Each blank line closes the current Poly and starts a new one, and y keeps rising
			// across all files, so a poly's height is 0.1 times its place in the whole sequence. A
			// trailing blank line leaves an empty Poly, which renderSelf ignores.
			do
			{
					y+=0.1;
					Poly poly = new Poly();
					frame.add(poly);
					while((line=r.readLine())!=null && !line.equals(""))
					{
						String ls[]=line.split(" ");
						
						if(ls[0].equals("M"))
						{
							markers.add(new Vector3f(
										Float.parseFloat(ls[1]),
										Float.parseFloat(ls[2]),
										Float.parseFloat(ls[3])
										));
							continue;
						}
						
						// Only the first and third fields are read; the height always comes from
						// the layer counter.
						tx=Float.parseFloat(ls[0]);
						ty=y;
						tz=Float.parseFloat(ls[2]);
						minx=Math.min(tx,minx);
						maxx=Math.max(tx,maxx);
						minz=Math.min(tz,minz);
						maxz=Math.max(tz,maxz);
						
						poly.add(new Vector3f(tx,ty,tz));
					}
			} while(line!=null);
				
			if(Prefs.current.verbose) System.out.println(minz + " " + maxz+" "+minx+" "+maxx);
		}
		catch (FileNotFoundException e)
		{
		}
		catch (NumberFormatException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { if(r!=null) r.close(); } catch (IOException e) {}
		}
	}
	
	}

	@Override
	void transform()
	{
		super.transform();
		GL11.glTranslatef(0,0,-1000);
		GL11.glRotatef(180,0,1,0);
		GL11.glScalef(0.4f, 0.4f, 0.4f);
		GL11.glRotatef(-90,1,0,0);
	}

	
	void renderSelf() {
		if(dl==0) {
			dl=GL11.glGenLists(1);
			GL11.glNewList(dl,GL11.GL_COMPILE);
			
			GL11.glColor4f(1,1,1,0.5f);
			
			Frame lastf=null;
			for(Frame f : frames) {
				for(Poly poly : f) {
					if(poly.size()>1) {
						GL11.glColor4f(1,1,1,0.3f);
						GL11.glBegin(GL11.GL_LINE_STRIP);
							for(Vector3f p : poly) {
								GL11.glVertex3f(p.x,p.y,p.z);
							}
						GL11.glEnd();
						
						// connect to last frame
						double max=20;
						GL11.glColor4f(1,1,1,0.7f);
						GL11.glBegin(GL11.GL_LINES);
							if(lastf!=null)
							for(Vector3f p : poly) {
								// find closest point in the previous frame
								double mind=Double.MAX_VALUE;
								Vector3f closest=null;
								for(Poly lpoly : lastf) {
									for(Vector3f lp : lpoly) {
										float dx = p.x-lp.x, dz = p.z-lp.z;
										double d = dx*dx+dz*dz;
										// d is a squared distance, so max=20 links points within
										// about 4.47 units: dx=3, dz=3 gives 18 and connects,
										// dx=4, dz=3 gives 25 and does not.
										if(d<mind && d<max) {
											mind=d;
											closest=lp;
										}
									}
								}
								
								if(closest!=null) {
									GL11.glVertex3f(p.x,p.y,p.z);
									GL11.glVertex3f(closest.x, closest.y, closest.z);
								}
								
							}
						GL11.glEnd();
					}	
				}				
				lastf=f;
			}

			GL11.glBegin(GL11.GL_LINES);
			for(Vector3f p : markers) {
				GL11.glVertex3f(p.x,p.y,p.z);
				GL11.glVertex3f(p.x,p.y+50,p.z);
			}
			GL11.glEnd();
			
			// This is compiled into the list, so lighting is switched off after every replay of
			// it.
			GL11.glDisable(GL11.GL_LIGHTING);
			
			GL11.glEndList();
		}
		GL11.glCallList(dl);
	}
}
