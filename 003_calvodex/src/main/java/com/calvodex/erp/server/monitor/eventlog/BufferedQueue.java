package com.calvodex.erp.server.monitor.eventlog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Two-stage FIFO queue. add() appends to inQ and get() drains outQ. When inQ reaches qSize it is
 * serialized to a numbered dump file. get() refills outQ from the oldest file before touching inQ,
 * so order survives spills.
 */
public final class BufferedQueue
{
	private Vector<Hashtable> 	inQ;
	private  Vector<Hashtable> 	outQ;

	private int 		qSize;
	
	//These count vars. will be used to track the next file
	private int			dataFilesStartCount	= 0;
	/**
	 * Files numbered from dataFilesStartCount up to but not including dataFilesEndCount are
	 * pending. For example, start 3 and end 5 mean fileName3.dmp and fileName4.dmp.
	 */
	private int     	dataFilesEndCount	= 0;
	private String  	fileName		;
	private File		directory		;
	/**
	 * Only close() sets this and nothing clears it. Once frozen, add returns false, get returns
	 * null and isEmpty returns true.
	 */
	private boolean freezeQ	= false;
	
	private static final int DEFAULT_SIZE = 500;

	/**
	 * Creates a new queue backed by dump files in the given directory.
	 *
	 * @param strDir directory holding the dump files.
	 * @param fileName prefix of the dump file names.
	 * @param qSize number of entries kept in memory before spilling to a file.
	 */
	public BufferedQueue(String strDir, String fileName, int qSize)
	{
		// A negative qSize makes this Vector constructor throw before the default size applies.
		// Zero is accepted.
		inQ		= new Vector<Hashtable>(qSize);
		if(qSize>0)
			this.qSize	= qSize;
		else
			this.qSize	= DEFAULT_SIZE;

		directory = new File(strDir + File.separator);
		if(! directory.isDirectory())
			directory.mkdirs();
		// If mkdirs fails, this check rejects the path.
		if(! directory.exists())
		{
			throw new IllegalArgumentException(strDir + " temp directory does not exist" );
		}
		
		this.fileName = fileName;
		// Counters must come from files already on disk before anything is read, so dumps left by
		// an earlier run are consumed first.
		resetFileCounts();
		
		// MEMORY.dmp holds the outQ saved by close(). Its entries are older than any numbered
		// file, so it is read first. Loading also deletes it.
		File memFile = getMemFile();
		if(memFile.exists())
			outQ = loadFromFile(memFile);
		
		// A file that cannot be read comes back null and is deleted anyway. Keep moving to the
		// next number until one loads or none remain.
		while(outQ == null && dataFilesEndCount > dataFilesStartCount)
		{
			outQ = loadFromFile(getNextReadFile());
		}
		if(outQ == null)
			outQ = new Vector<Hashtable>(qSize);
	}

	/**
	 * Adds the specified object to the end of the queue.
	 *
	 * @return false if the queue is frozen or the full buffer could not be saved.
	 */
	public synchronized boolean add(Hashtable obj)
	{
		if(freezeQ)
			return false;
		
		// The spill happens on the add after the buffer is full, so each dump file holds exactly
		// qSize entries.
		if(inQ.size() >= qSize)
		{
			int tryCount = 0;
			// One file number is reserved and reused across all ten attempts.
			File file = getNextWriteFile();
			while(tryCount<10 && !saveToFile(inQ, file))
			{
				tryCount++;
			}		
			if(tryCount==10)
			{
				// Gives back the reserved number so the counters never cover an unwritten file.
				// obj is not added and inQ stays full.
				dataFilesEndCount--;
				return false;
			}
			else
			{
				inQ.removeAllElements();	
			}
		}	
		
		inQ.add(obj);
		return true;
	}
	
	/**
	 * Removes and returns the object at the front of the queue.
	 *
	 * @return the object at the front of the queue, or null if the queue is frozen or empty.
	 */
	public synchronized Hashtable get()
	{
		if(freezeQ)
			return null;
		
		if(outQ.size() == 0)
		{
			// Files come before inQ because their entries are older. inQ is taken only when no
			// file loads, which keeps FIFO order.
			if(dataFilesEndCount>dataFilesStartCount)
			{
				outQ = loadFromFile(getNextReadFile());
				while(outQ==null && dataFilesEndCount>dataFilesStartCount)
					outQ = loadFromFile(getNextReadFile());			
				
				if(outQ == null) //One file corrupted,load from inQ
				{
					// The inQ vector itself becomes outQ and a fresh inQ replaces it. Nothing is
					// copied.
					outQ = inQ;
					inQ = new Vector<Hashtable>(qSize);
					
					if(outQ.size() == 0)
						return null;
				}
			}	
			else // There are no files to be read from,load from inQ
			{
					outQ = inQ;
					inQ = new Vector<Hashtable>(qSize);
					if(outQ.size() == 0)
						return null;
			}
		}
		
		// Now remove head and return it
		Hashtable ret = outQ.remove(0);
		
		return ret;
	}
	
	public Vector<Hashtable> getNextBatch()
	{
		// Always throws.
		throw new UnsupportedOperationException("Allowed only for Buffers of type BATCH");
	}

	/**
 	 * Freezes the queue, saves the pending elements to files and clears the queue	 	
 	 */
 	public synchronized void close() 
 	{ 		
 		// Freeze first, so calls that run after close get false or null. Save results are ignored
 		// and both buffers are cleared regardless.
 		freezeQ = true;
 		if(inQ.size() > 0)
 			saveToFile(inQ, getNextWriteFile());
  		if(outQ.size() > 0)
  			saveToFile(outQ, getMemFile());
  		
  		inQ.removeAllElements();
  		outQ.removeAllElements();
	} 	

	/**
	 * Returns true if the queue is empty.
	 *
	 * @return true is the queue is empty now
	 */
	public synchronized boolean isEmpty()
	{
		if(freezeQ)
			return true;
		
		// Empty only when both buffers are empty and no file number is pending.
		if(inQ.size() <= 0 && outQ.size() <= 0 &&  dataFilesEndCount<=dataFilesStartCount)
			return true;
		else
			return false;
	}
	
	// Synchronized to avoid file naming conflicts
	/**
 	 * GEts the next file to write
 	 * and also increments. 	 	 
 	 * 
 	 * @return next file for writing out
 	 */
 	private synchronized File getNextWriteFile()
 	{
 		// With fileName "q" and end 7 this gives q7.dmp, and end becomes 8.
 		File file = new File(directory, fileName + dataFilesEndCount + ".dmp");
		dataFilesEndCount++;
		return file;
 	}
 	
 	private synchronized File getNextReadFile()
 	{
 		File file = new File(directory, fileName + dataFilesStartCount + ".dmp");
 		dataFilesStartCount++;
 		return file;
 	}
 	
 	private synchronized File getMemFile()
 	{
 		File file = new File(directory, "MEMORY.dmp");
 		return file;
 	}

 	/**
 	 * Writes the given list of rows to the given file.
 	 * 	 	 		 	
 	 * @return true if the rows were written
 	 */ 	
 	private synchronized boolean saveToFile(Vector<Hashtable> persistV, File file)
 	{
 		FileOutputStream fout = null;
 		ObjectOutputStream out = null;
 		
 		try
 		{
 			fout = new FileOutputStream(file);
 			out = new ObjectOutputStream(fout);
			// The whole Vector is written as one object. Every key and value must be Serializable,
			// otherwise this throws and false is returned.
			out.writeObject(persistV);
			out.flush();
 		}
 		catch(Exception e)
 		{
 			e.printStackTrace();
 			return false;
 		}	
 		finally
 		{
 			try
 			{
 				if(fout != null)
 					fout.close();
 				if(out != null)
 					out.close();
 			}
 			catch ( Exception ex )
 			{
 				ex.printStackTrace();
 			}
 			out = null;
 			fout = null;
 		}
 		return true;
 	}
 	 	
	/**
	 * Reads the list of rows from the given file and deletes the file.
	 *
	 * @return the rows read, or null if the file could not be read
	 */
	@SuppressWarnings("unchecked")
	private synchronized Vector<Hashtable> loadFromFile(File file)
 	{
 		FileInputStream fin = null;
		ObjectInputStream oin = null;
		Vector <Hashtable> persistV = null;
		try
		{
			fin = new FileInputStream(file);
			oin = new ObjectInputStream(fin);			
			persistV = (Vector <Hashtable>)oin.readObject();	
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return persistV;
		}
		finally
		{
			try
			{
				if ( oin != null )
					oin.close();
				if ( fin != null )
					fin.close();
				// Runs in finally, so an unreadable file is also removed and null is returned for
				// it.
				deleteFile(file);				
			}
			catch (Exception ee)
			{
				ee.printStackTrace();
			} 
			oin = null;
			fin = null;
		}
		
 		return persistV;
 	}
	
	/**
 	 * Deletes the given file if it exists.	 	 	 	 
 	 */ 	
 	public synchronized void deleteFile(File file) 
	{
 		if(file.exists())
 			file.delete();
 	}	
	
	// Derives the read and write counters from the dump files already in the directory
 	private synchronized void resetFileCounts()
	{
		int min	= -1;
		int max	= -1;
		String currFile, baseName;
		int currVal;
		
		File[] fileList = directory.listFiles();
		for(int i=0; i<fileList.length; i++)
		{
			currFile = fileList[i].getName();
			// Every file with this prefix must be prefix, then an integer, then a four-character
			// extension. For example, "q12.dmp" with prefix "q" gives 12. Any other name makes
			// parseInt throw out of the constructor.
			if(currFile.startsWith(fileName))
			{
				baseName = currFile.substring(fileName.length(), currFile.length() - 4 );
				currVal = Integer.parseInt(baseName);
				
				// min ends as the smallest number and max as one past the largest. For example,
				// q3.dmp and q4.dmp give start 3 and end 5. Numbers missing inside that range load
				// as null and are skipped.
				if(currVal <= min || min == -1)
					min = currVal;

				if(currVal >= max || max == -1)
					max = currVal+1;
			}
		}	
		
		if(min != -1)
			dataFilesStartCount = min;
		
		if(max != -1)
			dataFilesEndCount = max;		
	}
}
