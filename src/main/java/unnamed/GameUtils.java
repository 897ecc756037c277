/*
 * Static helpers for a game: settings and scores kept in one record store record, small
 * three-float vector and 4x4 matrix math, a degree sine lookup, random numbers, mesh lookup in an
 * M3G file, image loading from stored chunk data, and sound playback with priorities. loadAssets
 * must run before playTrack, because it fills the sound list whose order sets the track indices.
 * It also either writes the default record or reads the stored one back into the static fields.
 * Each setter changes a field and then rewrites the whole record through saveData. The look-at
 * builders share three scratch vectors, so each call overwrites them.
 */
package unnamed;

import com.micazookmobile.MainMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameUtils {
	
    /**
     * Settings are stored as bytes, 1 for on and 0 for off; vibration and music start on, while
     * sfx starts at the default 0 (off) until a saved record says otherwise.
     */
    private static byte vibrationOn = 1;
    private static byte sfxOn;
    
    public static int bestScore = 0;

    public static int getSfxOn()
    {
    	return sfxOn;
    }
    
    public static void setSfxOn(boolean b)
    {
    	sfxOn = (byte)(b ? 1 : 0);
    	saveData();
    }
    
    private static byte unlockedLevel;

    public static void setVibrationOn(boolean b)
    {
    	vibrationOn = (byte)(b ? 1 : 0);
    	saveData();
    }

    /**
     * Only raises the stored value, but the record is rewritten on every call, even when the score
     * is not higher.
     */
    public static void setBestScore(int score)
    {
    	if (score > bestScore)
    		bestScore = score;
    	
    	saveData();
    }
    
    /**
     * The level is kept as a byte, so a value of 128 is stored as -128 and later comparisons see
     * it as lower.
     */
    public static void setUnlockedLevel(int level)
    {
    	if (level > unlockedLevel)
    		unlockedLevel = (byte)level;
    		
    	saveData();
    }

    public static int getUnlockedLevel()
    {
    	return unlockedLevel;
    }
    
    public static int getBestScore()
    {
    	return bestScore;
    }
    
	private static byte musicOn = 1;

	public static boolean isMusicOn()
	{
		if (musicOn == 1)
			return true;
		
		return false;
	}

	/////////////////////////////////////////

	private static int[] highScores = {345010, 312110, 311130, 328550, 302240, 333060, 302230, 333430, 321120, 328980};
	
	/**
	 * The index must be 0 to 9; any other index throws an out-of-bounds exception.
	 */
	public static int getHighScore(int index)
	{
		return highScores[index];
	}

	public static void setHighScore(int index, int score)
	{
		highScores[index] = score;
		saveData();
	}
	
	/**
	 * Clears the best score and the level and puts back the same ten table values as the field
	 * initializer; the vibration, sfx and music settings are kept.
	 */
	public static void resetProgress()
	{
		bestScore = 0;
		unlockedLevel = 0;
		
		for (int i = 0; i < highScores.length;)
			highScores[i++] = 0;
		
		highScores[0] = 345010; 
		highScores[1] = 312110;
		highScores[2] = 311130;
		highScores[3] = 328550;
		highScores[4] = 302240; 
		highScores[5] = 333060; 
		highScores[6] = 302230; 
		highScores[7] = 333430;
		highScores[8] = 321120;
		highScores[9] = 328980;
		
		saveData();
	}
	
	/////////////////////////////////////////
	private static void saveData()
	{
		// Record layout: vibration, sfx, music and level as one byte each, then bestScore and
		// ten more big-endian ints. Total 48 bytes. applyData must read in this exact order.
		try
		{
			// Passing true creates the store if it is absent, so the first save works without a
			// separate setup step.
			RecordStore rs = RecordStore.openRecordStore("data", true);

			int _slotId = rs.getNumRecords();

			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);

			dataoutputstream.write(vibrationOn);
			dataoutputstream.write(sfxOn);
			dataoutputstream.write(musicOn);
			dataoutputstream.write(unlockedLevel);
			dataoutputstream.writeInt(bestScore);

			for (int i = 0; i < highScores.length; ++i)
				dataoutputstream.writeInt(highScores[i]);
			
			dataoutputstream.close();
			
			byte[] data = bytearrayoutputstream.toByteArray();
			bytearrayoutputstream.close();

			// An empty store gets a new record; otherwise the code overwrites record id 1, which
			// is the id the first added record receives.
			if (_slotId < 1)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);

			rs.closeRecordStore();

		} catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Returns the bytes of record 1. If the store call throws, the three-byte array is returned
	 * instead, and applyData then sets the first three settings from it and stops at the
	 * exception, keeping the level, best score and table.
	 */
	private static byte[] readRecord()
	{
		byte[] data = new byte[3];
		try
		{
			RecordStore rs = RecordStore.openRecordStore("data", true);

			int _slotId = rs.getNumRecords();
			data = rs.getRecord(1);

			rs.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		
		return data;
	}
	
	/**
	 * Reads fields in the order saveData writes them; a short array ends at the first failing
	 * read, and any field not yet read keeps its old value.
	 */
	private static void applyData(byte[] data)
	{
		try
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			
			vibrationOn = stream.readByte();
			sfxOn 		= stream.readByte();
			musicOn		= stream.readByte();
			unlockedLevel = stream.readByte();
			bestScore = stream.readInt();
			
			for (int i = 0; i < highScores.length; ++i)
				highScores[i] = stream.readInt();
		}
		catch (Exception e) {}
	}

	/**
	 * Opening with create set to true makes an empty store when none exists, and a count of zero
	 * means no record was ever saved.
	 */
	private static boolean isFirstRun()
	{
		int _slotId = 0;
		
		try
		{
			RecordStore rs = RecordStore.openRecordStore("data", true);
			
			_slotId = rs.getNumRecords();
			rs.closeRecordStore();
		}
		catch (RecordStoreException e) {}
		
		if (_slotId == 0)
			return true;
		
		return false;
	}

	/**
	 * Filled by initAngleTable with the same degree sines as degSin, using i/360 of a full turn.
	 */
	private static float[] sine_table = new float[360];

	private static float degSin[]; 

	static {
		// Runs once at class load, so sinDeg and cosDeg work before loadAssets; each entry i is
		// sin of i degrees.
		if (degSin == null) {
			degSin = new float[360];

			for (int i = 0; i < 360; i++)
				degSin[i] = (float) Math.sin(i * Math.PI / 180);
		}
	}

	public static float length(float vec[]) {
		return (float) Math.sqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
	}

	/**
	 * Estimates the length of the x,y part without a square root as 0.941246 times the larger
	 * absolute value plus 0.41 times the smaller; for (3,4) that gives 3.765 + 1.23 = 4.995
	 * against an exact 5.
	 */
	public final static float approxNorm(final float[] p1)
	{
		final float x1_abs = (p1[0] <0) ? -p1[0] : p1[0];
		final float y1_abs = (p1[1] <0) ? -p1[1] : p1[1];

		if (x1_abs>y1_abs) 
		{
			final float a = 0.41f;
			final float b = 0.941246f;

			return b*x1_abs + a*y1_abs;
		} 
		else
		{
			final float a = 0.41f;
			final float b = 0.941246f;

			return b*y1_abs + a*x1_abs;
		}		
	}

	/**
	 * Same estimate as approxNorm, applied to the y and z components instead.
	 */
	public final static float approxNormYZ(final float[] p1)
	{
		final float x1_abs = (p1[1] <0) ? -p1[1] : p1[1];
		final float y1_abs = (p1[2] <0) ? -p1[2] : p1[2];

		if (x1_abs>y1_abs) 
		{
			final float a = 0.41f;
			final float b = 0.941246f;

			return b*x1_abs + a*y1_abs;
		} 
		else
		{
			final float a = 0.41f;
			final float b = 0.941246f;

			return b*y1_abs + a*x1_abs;
		}		
	}

	/**
	 * A vector shorter than 1e-10 becomes (0,1,0) instead of being divided by a near-zero length.
	 */
	public final static void normalize(float vec[]) {
		float length = length(vec);
		if (length < 1e-10F) {
			vec[0] = 0f;
			vec[1] = 1f;
			vec[2] = 0f;
		} else {
			length = 1f / length;
			vec[0] *= length;
			vec[1] *= length;
			vec[2] *= length;
		}
	}

	/**
	 * Has no length check, so a zero vector gets infinite or NaN components; callers must pass a
	 * non-zero vector.
	 */
	private static void normalizeUnchecked(float vec[]) {
		float length = 1f / length(vec);

		vec[0] *= length;
		vec[1] *= length;
		vec[2] *= length;
	}

	public static void setZero(float vecA[]) {
		vecA[2] = 0f;
		vecA[1] = 0f;
		vecA[0] = 0f;
	}

	public final static void copyVec4(float dest[], float source[]) {
		dest[0] = source[0];
		dest[1] = source[1];
		dest[2] = source[2];
		dest[3] = source[3];
	}

	public final static void copyVec3(float dest[], float source[]) {
		dest[0] = source[0];
		dest[1] = source[1];
		dest[2] = source[2];
	}

	/**
	 * result must be a different array from vecA and vecB, because result[0] is written before
	 * vecA[0] and vecB[0] are read for the later components.
	 */
	private static void cross(float result[], float vecA[], float vecB[]) {
		result[0] = vecA[1] * vecB[2] - vecA[2] * vecB[1];
		result[1] = vecA[2] * vecB[0] - vecA[0] * vecB[2];
		result[2] = vecA[0] * vecB[1] - vecA[1] * vecB[0];
	}

	public final static float dot(float vecA[], float vecB[]) {
		return vecA[0] * vecB[0] + vecA[1]
		* vecB[1] + vecA[2] * vecB[2];
	}


	public static float dot2(float vecA[], float vecB[]) {
		return vecA[0] * vecB[0] + vecA[1]
		* vecB[1];
	}
	
	public final static void negate(float vec[]) {
		vec[0] = -vec[0];
		vec[1] = -vec[1];
		vec[2] = -vec[2];
	}

	public final static void addInPlace(float dest[], float source[]) {
		dest[0] += source[0];
		dest[1] += source[1];
		dest[2] += source[2];
	}

	public final static void add(float result[], float vecA[], float vecB[]) {
		result[0] = vecA[0] + vecB[0];
		result[1] = vecA[1] + vecB[1];
		result[2] = vecA[2] + vecB[2];
	}


	public final static void addAndScale(float result[], float vecA[], float vecB[], float s) {
		result[0] = (vecA[0] + vecB[0])*s;
		result[1] = (vecA[1] + vecB[1])*s;
		result[2] = (vecA[2] + vecB[2])*s;
	}
	
	public final static void subtractInPlace(float vecA[], float vecB[]) {
		vecA[0] -= vecB[0];
		vecA[1] -= vecB[1];
		vecA[2] -= vecB[2];
	}

	public final static void subtract(float result[], float vecA[], float vecB[]) {
		result[0] = vecA[0] - vecB[0];
		result[1] = vecA[1] - vecB[1];
		result[2] = vecA[2] - vecB[2];
	}

	
	public final static void subtractAndScale(float result[], float vecA[], float vecB[], float s) {
		result[0] = (vecA[0] - vecB[0])*s;
		result[1] = (vecA[1] - vecB[1])*s;
		result[2] = (vecA[2] - vecB[2])*s;
	}

	private static void initAngleTable() {
		for (int i = 0; i < 360; i++)
			sine_table[i] = (float) Math.sin((i / 360f) * 6.2831855F);

	}

	public final static void scale(float vec[], float s) {
		vec[0] *= s;
		vec[1] *= s;
		vec[2] *= s;
	}

	private static final float IDENTITY[] = { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F,
			1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F };

	public static void setIdentity(float matm[]) {
		System.arraycopy(IDENTITY, 0, matm, 0, 16);
	}

	/**
	 * Builds a row-major 4x4 matrix whose first three columns are minus the view direction, the
	 * side axis and the recomputed up axis, with pos as the translation column. Note that up is
	 * normalized in place, so the caller's array changes.
	 */
	public static void setLookAt(float out[], float pos[], float lookAt[], float up[]) {
		copyVec3(tmpVecB, lookAt);
		subtractInPlace(tmpVecB, pos);
		normalize(up);
		normalize(tmpVecB);
		cross(tmpVecA, tmpVecB, up);
		normalize(tmpVecA);
		cross(tmpVecC, tmpVecA, tmpVecB);
		out[0] = -tmpVecB[0];
		out[1] = tmpVecA[0];
		out[2] = tmpVecC[0];
		out[3] = pos[0];
		out[4] = -tmpVecB[1];
		out[5] = tmpVecA[1];
		out[6] = tmpVecC[1];
		out[7] = pos[1];
		out[8] = -tmpVecB[2];
		out[9] = tmpVecA[2];
		out[10] = tmpVecC[2];
		out[11] = pos[2];
		out[12] = 0f;
		out[13] = 0f;
		out[14] = 0f;
		out[15] = 1f;
	}

	/**
	 * Unlike setLookAt, up is a point here: the up axis is taken from pos toward it, and no input
	 * array is changed. The unchecked normalizes need lookAt and up to differ from pos.
	 */
	public static void setLookAtAlt(float out[], float pos[], float lookAt[], float up[]) {
		subtract(tmpVecB, lookAt, pos);
		subtract(tmpVecC, up, pos);
		normalizeUnchecked(tmpVecC);
		normalizeUnchecked(tmpVecB);
		cross(tmpVecA, tmpVecB, tmpVecC);
		normalizeUnchecked(tmpVecA);
		cross(tmpVecC, tmpVecA, tmpVecB);
		out[0] = -tmpVecB[0];
		out[1] = tmpVecA[0];
		out[2] = tmpVecC[0];
		out[3] = pos[0];
		out[4] = -tmpVecB[1];
		out[5] = tmpVecA[1];
		out[6] = tmpVecC[1];
		out[7] = pos[1];
		out[8] = -tmpVecB[2];
		out[9] = tmpVecA[2];
		out[10] = tmpVecC[2];
		out[11] = pos[2];
		out[12] = 0f;
		out[13] = 0f;
		out[14] = 0f;
		out[15] = 1f;
	}

	public static void addScaledTo(float dest[], float source[], float s) {
		dest[0] += source[0] * s;
		dest[1] += source[1] * s;
		dest[2] += source[2] * s;
	}

	private static Random random = new Random();

	/**
	 * The unsigned shift clears the sign bit, so the result lies in 0 to range-1; range must be
	 * positive, since zero throws on the modulo.
	 */
	public static int randomInt(int range) {
		int rnd = random.nextInt() >>> 1;
		return rnd % range;
	}

	/**
	 * The signed shift keeps the sign, so the result lies between -(range-1) and range-1.
	 */
	public static int randomSignedInt(int range) {
		int rnd = random.nextInt() >> 1;
		return rnd % range;
	}

	public static float randomLerp(float start, float end) {
		int rnd = random.nextInt();

		rnd &= 4095; // 2^12 - 1
		// The low twelve bits give 0 to 4095, so a spans 0 to 1 inclusive and the result can equal
		// both start and end.
		float a = (float) rnd / 4095f;

		return a * end + (1f - a) * start;
	}

	public static DataInputStream openResource(String name) {
		Object o = new Object();
		Class cl = o.getClass();

		try {
			return new DataInputStream(cl.getResourceAsStream(name));
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * meshCache holds the roots returned by Loader.load; prepareMesh expects element 0 to be a
	 * Group.
	 */
	public static Object3D meshCache[] = null;
	public static Group sceneGroup = null;

	public static void loadMeshCache(String name) {

		try {

			meshCache = (Object3D[]) Loader.load(name);

		} catch (Exception e) {

			ErrorLog.printError(e);
			ErrorLog.logError(e, "load to cache");
		} catch (OutOfMemoryError e) {
			ErrorLog.logError(e, "load to cache");
		}
	}

	/**
	 * Drops both mesh references before asking for collection, then pauses 200 ms.
	 */
	public static void gcAndSleep()
	{
		/**
		 * free cached meshes
		 */
		GameUtils.meshCache = null;
		
		GameUtils.sceneGroup = null;
		System.gc();
		try
		{
			Thread.currentThread().sleep(200);
		} catch (Exception e)
		{
		}
	}

	/**
	 * Needs loadMeshCache first. It finds the object with the given user ID and returns it only if
	 * its class is exactly Mesh, otherwise null.
	 */
	public static Mesh prepareMesh(int index, int flags) {

		sceneGroup = (Group) meshCache[0];

		Mesh mesh[] = new Mesh[1];

		if (sceneGroup.find(index) != null)
			if (sceneGroup.find(index).getClass() == Mesh.class)
				mesh[0] = (Mesh) sceneGroup.find(index);

		sceneGroup = null;

		try {

			CompositingMode cm = new CompositingMode();
			cm.setAlphaWriteEnable(false);
			cm.setDepthTestEnable(false);
			cm.setDepthWriteEnable(false);

			if (mesh[0] != null) {
				mesh[0].getAppearance(0).getPolygonMode().setLocalCameraLightingEnable(false);
				mesh[0].getAppearance(0).getPolygonMode().setPerspectiveCorrectionEnable(true);

				// Any non-zero flags turns on back-face culling; flag 3 also gives a compositing
				// mode with depth test, depth write and alpha write off. Exceptions, such as a
				// missing polygon mode, are ignored, and the mesh is still returned.
				if (flags != 0)
					mesh[0].getAppearance(0).getPolygonMode().setCulling(PolygonMode.CULL_BACK);
				else
					mesh[0].getAppearance(0).getPolygonMode().setCulling(PolygonMode.CULL_NONE);

				if (flags == 3) {
					mesh[0].getAppearance(0).setCompositingMode(cm);
				}
			}
		} catch (Exception e) {
		}

		return mesh[0];
	}

	public static float cosDeg(int deg)
	{
		return sinDeg(deg + 90);
	}

	/**
	 * Java's % keeps the sign, so -30 gives -30, which the next step maps to 330; cosDeg passes
	 * deg+90, so cosDeg(0) reads entry 90, which is 1.
	 */
	public static float sinDeg(int deg)
	{
		int i = deg % 360;

		i = i < 0 ? 360 + i : i;

		return degSin[i];
	}

	/**
	 * Reads a signed short length; -1 ends without writing. It then reads that many bytes plus
	 * four more and writes them after an int length and the given type.
	 */
	private static final short copyChunk(DataInputStream dis, DataOutputStream dos, int type) throws Exception {
		int sz = dis.readShort();

		if (sz == -1)
			return -1;

		byte data[] = new byte[sz + 4];
		dis.readFully(data);
		dos.writeInt(sz);
		dos.writeInt(type);
		dos.write(data);

		// Returns 0 only for chunks of 8192 bytes or more, which tells buildResource to read
		// another chunk of the same type; a 500-byte chunk returns -1 and stops the loop.
		if (sz < 8*1024)
			return -1;

		return 0;
	}

	/**
	 * Rebuilds a full image file from the resource: a fixed eight-byte signature, three single
	 * chunks whose return values are ignored, a run of chunks of the fourth type, and a fixed
	 * zero-length closing chunk.
	 */
	private static byte[] buildResource(String name) throws Exception {
		DataInputStream dis = openResource(name);
		ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(outputBuffer);

		/**
		 * Rebuild a PNG file: signature, stored chunks, closing chunk
		 */
		dos.writeInt(0x89504E47);
		dos.writeInt(0x0D0A1A0A);
		copyChunk(dis, dos, 0x49484452);
		copyChunk(dis, dos, 0x504C5445);
		copyChunk(dis, dos, 0x74524E53);
		while (copyChunk(dis, dos, 0x49444154) == 0) {}
		dis.close();
		dos.writeInt(0);
		dos.writeInt(0x49454E44);
		dos.writeInt(0xAE426082);

		return outputBuffer.toByteArray();

	}

	/**
	 * The resource path is "/" plus the id, so id 12 reads "/12". Any failure prints the trace and
	 * returns null.
	 */
	public static Image loadImage(int id)
	{
		String imageFile = "/" + id ;

		Image image = null;

			try {

				byte data[] =  buildResource(imageFile);
				image = (createImage(data));
			} catch (Exception e) {
			e.printStackTrace();
			return null;
			}

		return image;
	}

	private static Image createImage(byte[] imageBytes)
	{
		return Image.createImage(imageBytes, 0, imageBytes.length);

	}




	/**
	 * Scratch vectors shared by the look-at builders, so those calls allocate nothing.
	 */
	private static float[] tmpVecA = new float[3];
	private static float[] tmpVecB = new float[3];
	private static float[] tmpVecC = new float[3];
	
	/////////   sounds ////
	private static Vector sounds = new Vector();
	/**
	 * Each loadSound overwrites this, so it refers to the control of the last player loaded.
	 */
	private static VolumeControl volumeControl;
	private static int currentTrack = 0;

	
	/**
	 * Takes the extension from the first dot: .mid loops without end and .amr plays once. A path
	 * with no dot or another extension returns before adding an entry, which shifts the index of
	 * every later sound. If creating the player throws, an entry is still added, with a null or
	 * unprepared player.
	 */
	private static void loadSound(String path, int priority) {
		Player player = null;

		try {

			InputStream is = new Object().getClass().getResourceAsStream(path);
			int startPos = path.indexOf(".");
			if (startPos == -1)
				return;

			String ext = new String(path.getBytes(), startPos, path.length() - startPos);

			if (ext.compareTo(".mid") == 0) {
				player = Manager.createPlayer(is, "audio/midi");
				player.setLoopCount(-1); // start forever

			} else if (ext.compareTo(".amr") == 0) {

				player = Manager.createPlayer(is, "audio/amr");
				player.setLoopCount(1);
			} else
				return;

			player.realize();
			player.prefetch();

			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			volumeControl.setLevel(50);// 50% of 100

		} catch (Exception e) {
			e.printStackTrace();
		}

		sounds.addElement(new SoundEntry(player, priority));
	}

	/**
	 * Gated by the sfx setting only, including track 0. While a sound plays, a request with higher
	 * priority stops it; for example, go (9) replaces switch (3), while nitro (7) is dropped
	 * during menu (50).
	 */
	public static void playTrack(int index) {
		if (getSfxOn() == 0)
			return;

		try {
			if (currentTrack > -1) {
				SoundEntry entry = (SoundEntry) sounds.elementAt(currentTrack);
				Player player = entry.player;

				SoundEntry nextEntry = (SoundEntry) sounds.elementAt(index);

				// While a sound plays, a request with the same or lower priority is dropped, unless it
				// is a repeat request for track 0.
				if (player != null && player.getState() == Player.STARTED) {
					if (entry.priority >= nextEntry.priority) {
						/**
						 * keep playing only if track 0 is asked for while it plays
						 */
						if (index == 0 && currentTrack == 0)
							;// keep playing
						else
							return;

					} else {
						player.stop();
					}

				}

				Player nextPlayer = nextEntry.player;

				if (nextPlayer == null)
					return;

				// Track 0 is stopped and rewound before start, so a repeat request restarts it
				// from the beginning.
				if (index == 0) {
					nextPlayer.stop();
					try {
						nextPlayer.setMediaTime(0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				try {
					nextPlayer.start();
					// currentTrack changes only after a successful start, so a failed start leaves
					// the previous track as current.
					currentTrack = index;
				} catch (MediaException e) {
					try {
						nextPlayer.stop();

					} catch (MediaException e2) {
						stopTrack();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the current track and rewinds it to time 0; errors, including an empty sound list, are
	 * ignored.
	 */
	public static void stopTrack() {
		try {
			if (currentTrack > -1) {
				SoundEntry entry = (SoundEntry) sounds.elementAt(currentTrack);
				Player player = entry.player;
				if (player == null)
					return;
				player.stop();
				player.setMediaTime(0);
			}
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * The load order sets the track indices used by playTrack: 0 is the menu music, then 1 to 9
	 * follow the order of the calls below.
	 */
	public static void loadAssets()
	{
		/**
		 * Init sine table
		 */
		initAngleTable();

		loadSound("/menu.mid",  50);
		loadSound("/nitro.amr", 7);
		loadSound("/switch.amr", 3);
		loadSound("/accept.amr", 3);
		loadSound("/go.amr", 9);
		loadSound("/scratch.amr", 5);
		loadSound("/sheep.amr", 6);
		loadSound("/horn.amr", 7);
		loadSound("/winner.amr", 9);
		loadSound("/looser.amr", 9);

		// A first run writes the default fields as the record; later runs read the record back
		// into the fields.
		if (isFirstRun()) {
			saveData();
		} else {
			byte[] data = readRecord();
			applyData(data);
		}
	}
	
	public static void setVec3(float vec3[], float x, float y, float z) {
		vec3[0] = x;
		vec3[1] = y;
		vec3[2] = z;
	}

	/**
	 * Passes 100 to MainMIDlet.vibrate only when the vibration setting is 1.
	 */
	public static void vibrate()
	{
		if (getVibrationOn() == 1) {
			MainMIDlet.vibrate(100);
		}
	}
	
	public static void setMusicOn(boolean b) {
		musicOn = (byte) (b == true ? 1 : 0);
		saveData();
	}

	private static int getVibrationOn() {
		return vibrationOn;
	}
	
	/**
	 * Takes milliseconds and drops the last digit; 83456 gives 01''23'45. Minutes wrap through the
	 * final modulo after 59 minutes.
	 */
	public static String formatTime(int time)
	{
		int hundredths = time/10;
		time = hundredths/10;
		hundredths %= 10;

		int tenths = time%10;
		time = time/10;
		int seconds = time%10;
		time = time/10;
		int tenSeconds = time%6;
		time = time/6; 
		int minutes = time%10;
		time = time/10;
		int tenMinutes = time%6;
		
		return "" + tenMinutes + minutes + "''" + tenSeconds + seconds + "'" + tenths + hundredths;
	}

}
