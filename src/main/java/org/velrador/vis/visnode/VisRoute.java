package org.velrador.vis.visnode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.elvator.gl.GLPrimitives;
import org.elvator.graph.Node;
import org.lwjgl.opengl.GL11;
import org.lwjgl.util.vector.Vector3f;

/**
 * one route, loaded from a track file 
 */
public class VisRoute extends VisNode
{
	static float centerx,centery;
	static int count;
	
	int dl;
	public LatLon [] pts;
	float mx,my;
	float baseRadius;
	long time;
	int index;
	
	/**
	 * A track point, kept already mapped to planar x/y rather than as degrees.
	 */
	public static class LatLon
	{
		final double JUMP=50;
		long time;
		double x,y;
		boolean skip;
		/**
		 * A point starts a new strip when it is flagged, or when it lies more than JUMP from prev
		 * by |dx|+|dy| in mapped units. For example, dx 30 and dy 25 give 55, which counts as a
		 * gap. The first point (prev null) breaks only by its flag.
		 */
		boolean isSkip(LatLon prev) {
			boolean jump=false;
			if(prev!=null)
				jump=Math.abs(prev.x-x)+Math.abs(prev.y-y)>JUMP;
			return skip || jump; 
		}
		LatLon(double lat,double lon,boolean skip,long time)
		{
			this.time=time;
			this.skip=skip;
			x = lonToX(lon);
			y = latToY(lat);
		}
		

		/** maps longitude to a linear x coordinate */
		private static double lonToX(double lon)
		{
			return 2912.711127225 * lon + 524287.987005829;
		}
		
		/** maps latitude to a y coordinate by a polynomial approximation */
		private static double latToY(double lat)
		{
			return -7.552955997273812e-13 * lat * lat * lat * lat * lat * lat * lat * lat * lat
					+ 5.264130046966994e-11 * lat * lat * lat * lat * lat * lat * lat * lat
					+ 7.53162653897857e-11 * lat * lat * lat * lat * lat * lat * lat - 2.1176885875744104e-07 * lat * lat * lat * lat * lat * lat
					- 7.406891366988816e-06 * lat * lat * lat * lat * lat + 0.0001953487523828337 * lat * lat * lat * lat
					- 0.15487222871632886 * lat * lat * lat - 0.005034130049192666 * lat * lat - 2910.198469731276 * lat
					+ 524263.22915887635;
		}

		static final double LAT_TOLERANCE=1./10000000;

		/**
		 * Gives degrees plus minutes/60 plus seconds/3600, so 52, 30, 36 becomes 52.51.
		 * Non-numeric parts throw NumberFormatException.
		 */
		static double parseDMS(String ds, String ms, String ss)
		{
			double deg=Double.parseDouble(ds); 
			double min=Double.parseDouble(ms);
			double sec=Double.parseDouble(ss);
			return deg+min/60+sec/3600;
		}
	}
	
	
	public VisRoute(Node n,Vector3f p)
	{
		super(null,p);
		
		File f=new File(n.text);
		
		ArrayList<LatLon> pl = new ArrayList<LatLon>();
		try(BufferedReader r=new BufferedReader(new FileReader(f)))
		{
			String line = r.readLine();
			long lastTime=0;
			
			// The first line picks the format: 'W' means the degree/minute/second text format,
			// anything else the comma format. An empty file or empty first line throws and ends in
			// the catch below.
			if(line.charAt(0)=='W')
			{
				System.out.println("very new format");
				Pattern timeRE=Pattern.compile("(\\d+/\\d+/\\d+ \\d+:\\d+:\\d+)");
				Pattern coordRE=Pattern.compile("(\\d+?).(\\d+)'([\\d\\.]+)\"");
				
				while((line = r.readLine())!=null)
				{
					// A time stamp line updates lastTime, and every later coordinate line reuses
					// it until the next stamp.
					Matcher timeMatch = timeRE.matcher(line);
					if(timeMatch.find())
					{
						
						DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
						format.setLenient(true);
						lastTime = format.parse(timeMatch.group(1)).getTime();
					}
					Matcher coordMatch=coordRE.matcher(line);
					if(coordMatch.find())
					{
						double lat = LatLon.parseDMS(
							coordMatch.group(1),
							coordMatch.group(2),
							coordMatch.group(3));
						// The second match on the same line is read as longitude, so latitude must
						// come first.
						coordMatch.find();
						double lon = LatLon.parseDMS(
							coordMatch.group(1),
							coordMatch.group(2),
							coordMatch.group(3));
						
						pl.add(new LatLon(lat,lon,false,lastTime));
					}
				
				}
			}
			else
			{
				while((line = r.readLine())!=null)
				{
					// Only rows whose first field is "t" are used. Field 1 must be "d", fields 2
					// and 3 hold lat/lon, and field 7 is the skip flag (1 starts a new strip).
					// Times stay 0 in this format.
					String ls[] = line.split(",");
					if(ls.length<2) continue;
					if(!ls[0].equals("t")) continue;
					
					if(ls[1].equals("d"))
					{
						double lat=Double.parseDouble(ls[2]);
						double lon=Double.parseDouble(ls[3]);
						boolean skip=Integer.parseInt(ls[7])==1;
						
						pl.add(new LatLon(lat,lon,skip,lastTime));
					}
					else
						throw new RuntimeException("wrong datum");
				}
			}
		}
		catch(Exception e)
		{
			if(e instanceof FileNotFoundException)
			{
				System.out.println("file not found:"+f.toString());

			}
			else
			{
				System.out.println("not a valid track-file.");
			}
			e.printStackTrace();
		}
		
		// Points read before any error are kept, so a bad line cuts the route short rather than
		// dropping it.
		pts = pl.toArray(new LatLon[0]);
	}

	// transform coordinates from lon/lat to something more immersive
	void transform()
	{
		super.transform();
		float scale=100;
		GL11.glRotatef(-51.5f,0,1,0);
		GL11.glScalef(scale,scale,scale);
	}
	
	void renderSelf()
	{
		// Built once, on first render. mx, my and baseRadius are set only here, and the playback
		// below uses them.
		if(dl==0)
		{
			// precompute the static part
			
			dl=GL11.glGenLists(1);
			GL11.glNewList(dl,GL11.GL_COMPILE);
		
			int nPts=pts.length;
			
			if(nPts>0)
			{
				// expect the track to spread around origin and 
				// compute its center and and maximum radius from the center.
				
				double sx=0,sy=0;
				for(LatLon p : pts)
				{
					double x=p.x,y=p.y;
					sx+=x; sy+=y;
				}
				
				mx=(float)(sx/nPts); my=(float)(sy/nPts);
				
				// global chase cam movement centering, between the 
				// locations of all visualised routes.
				count++;
				centerx = (centerx*(count-1)+mx)/count;
				centery = (centery*(count-1)+my)/count;
				
				for(LatLon p : pts)
				{
					double dx=p.x-mx, dy=p.y-my;
					float r = (float)Math.sqrt(dx*dx+dy*dy);
					baseRadius=Math.max(baseRadius,r);
				}
				
			}
			
			LatLon lastp=null; int drawn=0;
			
			GL11.glColor3f(0, 1, 1);
			GL11.glBegin(GL11.GL_LINE_STRIP);
			if(pts.length>0)   
			for(LatLon p : pts)
			{
				if(drawn++==0 || p.isSkip(lastp)) {
					// start a new strip at the first point and at gaps
					GL11.glEnd();
					GL11.glBegin(GL11.GL_LINE_STRIP);					
				}
				GL11.glVertex3d(p.x-mx, 0, p.y-my);
				lastp=p;
			}
			GL11.glEnd();
			GL11.glEndList();
			
			
		}
		
		// place the track relative to the common center of all routes
		float camx=mx-centerx;
		float camy=my-centery;
		radius=1000000;
				
		GL11.glTranslatef(camx, 0, camy);
		GL11.glCallList(dl);

		// the marker needs a segment to play
		if(pts.length<2)
			return;

		// time 0 means nothing has played yet; past the last segment playback starts again at the first.
		if(index>=pts.length||time==0)
		{
			time=pts[0].time;
			index=1;
		}

		// Scaled by 1000 to match the millisecond point times.
		time+=1000.0*getRoot().client.dt;
		
		LatLon p0=pts[index-1];
		LatLon p1=pts[index];
		
		// Fraction along p0 to p1. With times 1000 and 3000 and a clock of 2500, this gives 0.75.
		// A segment that takes no time, as under a shared time stamp, is passed at once.
		float fraction=p1.time>p0.time ? (float)(time-p0.time)/(float)(p1.time-p0.time) : 1;
		
		// Steps to the next segment, past the last one the next frame starts again.
		if(fraction>1 || p1.time<=p0.time)
			index++;
		
		float x=(float)(p0.x*(1-fraction)+p1.x*fraction);
		float y=(float)(p0.y*(1-fraction)+p1.y*fraction);

		x-=mx; y-=my; // same transform as for the complete track

		double dx=p1.x-p0.x, dy=p1.y-p0.y;
		
		GL11.glPushMatrix();
		GL11.glTranslated(x,0,y);
		
		// heading along the current segment
		float r = (float) Math.atan(dx/dy);
		if(dy<0) r+=Math.PI;
		GL11.glRotatef((float)(180f*r/Math.PI), 0,1,0);
		
		GL11.glColor3f(1, 0.5f, 0);
		GLPrimitives.renderBox(1,1,2);
		GL11.glPopMatrix();
	
	}
}
