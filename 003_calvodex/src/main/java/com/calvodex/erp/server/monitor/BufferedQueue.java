/*
 * Keeps a FIFO of Hashtables in two in-memory vectors: new items go into inQ and reads are served
 * from outQ. When inQ reaches qSize it is serialized to a numbered file fileName+N+".dmp", and the
 * start and end counters mark which indices are still unread. get drains outQ, then reloads files
 * oldest first, and only then takes inQ itself. close freezes the queue and persists both buffers,
 * and the constructor restores them from MEMORY.dmp and the numbered files. Every public operation
 * is synchronized on the instance, because all of them share the buffers and counters.
 */
package com.calvodex.erp.server.monitor;

import com.calvodex.erp.server.util.EmpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A queue that spills to files in a directory once the in-memory buffer
 * reaches qSize.
 */
public final  class BufferedQueue {

  /**
   * Used when the requested qSize is zero or negative.
   */
  final private static int DEFAULT_SIZE=500;
  private Vector<Hashtable> inQ,outQ;
  
  private int qSize;
  /**
   * Unread data files have indices in [start, end): start is the next file to read and end is the
   * next file to write.
   */
  private int dataFilesStartCount=0,dataFilesEndCount=0;
  private String fileName;
  private File directory;
  /**
   * Once close sets this, add returns false, get returns null and isEmpty returns true.
   */
  private boolean freezeQ=false;

  public BufferedQueue(String strDir,String fileName , int qSize){
    this.inQ=new Vector<Hashtable>(qSize);
    if(qSize>0){
      this.qSize=qSize;
    }else{
      this.qSize=DEFAULT_SIZE;
    }
    this.directory=new File(strDir+File.separator);
    if (!directory.isDirectory()) {
      directory.mkdirs();
    }
    if (directory.exists() == false) {
      throw new IllegalArgumentException(strDir+" temp directory does not exist");
    }
    this.fileName=fileName;
    // Must run before any loading so the counters cover files left by an earlier close.
    this.resetFileCounts();
    File memFile=this.getMemFile();
    // MEMORY.dmp holds the outQ saved by close and is read before the numbered files so its items
    // come out first; loading deletes the file.
    if(memFile.exists()){
        this.outQ=loadFromFile(memFile);
    }
    // loadFromFile returns null for a missing or unreadable file, so the loop moves on until one
    // loads or none remain.
    while(this.outQ==null && dataFilesEndCount > dataFilesStartCount){
      this.outQ=loadFromFile(this.getNextReadFile());
    }
    if(this.outQ==null){
      this.outQ=new Vector<Hashtable>(qSize);
    }
  }//fun ends

  public synchronized boolean add(Hashtable obj){
    if(freezeQ){
      return false;
    }
    // A full inQ is written out as a whole. Each attempt takes a new file index, so with end at 3
    // a failure on q3.dmp retries on q4.dmp, and so on for up to 10 attempts.
    if ( inQ.size() >= qSize ) {
      int tryCount=0;
      while(tryCount < 10 && !this.saveToFile(this.inQ,this.getNextWriteFile())){
        tryCount++;
      }
      // After 10 failed saves the item is rejected and inQ keeps its contents.
      if(tryCount==10){
        return false;
      }
      // inQ is cleared only after a successful save, so no item is lost when the write fails.
      inQ.removeAllElements();
    }
    inQ.add(obj);
    return true;
  }

  public synchronized Hashtable get(){
    if(freezeQ){
      return null;
    }
    if (outQ.size() == 0) {
          if(this.dataFilesEndCount > this.dataFilesStartCount){
            outQ=this.loadFromFile(this.getNextReadFile());
            while(outQ==null && this.dataFilesEndCount > this.dataFilesStartCount){
              outQ=this.loadFromFile(this.getNextReadFile());
            }
            // All remaining files failed to load, so the unsaved items in inQ become the read
            // buffer.
            if(outQ==null){
              //no data in files, take the in-memory inQ
              outQ=inQ;
              inQ = new Vector<Hashtable>(qSize);
              if(outQ.size()==0){
                return null;
              }
            }
          }else{
            outQ=inQ;
            inQ = new Vector<Hashtable>(qSize);
            if(outQ.size()==0){
              return null;
            }
          }
    }
    // Removing from the head keeps first-in, first-out order within a batch.
    return outQ.remove(0);
  }//fun ends

  public Vector<Hashtable> getNextBatch(){
    // Always throws for this queue type.
    throw new UnsupportedOperationException("Allowed only for Buffers of type BATCH");
  }

  public synchronized void close(){
    // The queue is frozen first, so add and get do nothing from this point on.
    this.freezeQ=true;
    // inQ becomes the next numbered file and outQ becomes MEMORY.dmp. Save failures are ignored
    // and the buffers are cleared either way.
    if(inQ.size() > 0){
      this.saveToFile(inQ,this.getNextWriteFile());
    }
    if(outQ.size() > 0){
      this.saveToFile(outQ,this.getMemFile());
    }
    this.inQ.removeAllElements();
    this.outQ.removeAllElements();
  }

  /** This function checks whether the Q still has data in memory
   * or at the file location
   * @return boolean <BR>- true If Queue is empty or frozen.<BR>
   * - false If Queue has got any data in it
   */
  public synchronized boolean isEmpty(){
    if(this.freezeQ){
      return true;
    }
    if(inQ.size() > 0 || outQ.size() > 0 || this.dataFilesEndCount > this.dataFilesStartCount){
      return false;
    }
    return true;
  }

  private synchronized File getNextWriteFile(){
    // Returns the current end index and then advances it; with prefix "q" and end 5 this names
    // q5.dmp and leaves end at 6.
    File file=new File(directory,fileName+dataFilesEndCount+".dmp");
    dataFilesEndCount++;
    return file;
  }

  private synchronized File getNextReadFile(){
    // Returns the current start index and then advances it, even when the file turns out to be
    // missing.
    File file=new File(directory,fileName+dataFilesStartCount+".dmp");
    dataFilesStartCount++;
    return file;
  }

  private synchronized File getMemFile(){
      File file=new File(directory,"MEMORY.dmp");
      return file;
    }
  /* write the vector to file */
  private synchronized boolean saveToFile(final Vector<Hashtable> persistV,final File file){
    FileOutputStream fout = null;
    ObjectOutputStream out = null;
    try{
      fout = new FileOutputStream(file);
      out = new ObjectOutputStream(fout);
      out.writeObject(persistV);
      out.flush();
    }catch(Exception e){
      return false;
    }finally{
      try{
        if(fout!=null){
          fout.close();
        }
        if(out!=null){
          out.close();
        }
      }catch(Exception ex){
          ex.printStackTrace();
      }
    }
    out=null;
    fout=null;
    return true;
  }
  
  /**
   * Returns null when the file is missing or cannot be deserialized, and the cast to Vector is
   * unchecked.
   */
  private synchronized Vector<Hashtable> loadFromFile(final File file){
    FileInputStream fin = null;
    ObjectInputStream oin = null;
    Vector<Hashtable> persistV=null;
    try{
      fin = new FileInputStream(file);
      oin = new ObjectInputStream(fin);
      persistV=(Vector<Hashtable>)oin.readObject();
    }catch(FileNotFoundException eee){
        try {
            EmpUtil.log(1,eee.getMessage());

        } catch(Exception eeee) {
            eeee.printStackTrace();
        }
    }catch(Exception e){
        e.printStackTrace();
    }finally{
      try{
        if(oin!=null){
          oin.close();
        }
        if(fin!=null){
          fin.close();
        }
        // The file is deleted even when loading failed, so a bad file is not retried.
        this.deleteFile(file);
      }catch(Exception ee){
          ee.printStackTrace();
      }
    }
    return persistV;
  }

  public synchronized void deleteFile(final File file){
    if (file.exists()) {
      file.delete();
    }
  }

  private synchronized void resetFileCounts() {
    int min=-1,max=-1;
    File[] fileList=directory.listFiles();
    for(int i=0;i<fileList.length;i++){
      String currFile=fileList[i].getName();
      if(currFile.startsWith(fileName)){
        // strip the prefix and the ".dmp" extension to get the file index
        String baseName=currFile.substring(fileName.length(),currFile.length()-4);
        int currVal=Integer.parseInt(baseName);
        if(currVal<=min || min ==-1){
          min=currVal;
        }
        if(currVal>=max || max == -1){
          // max is kept at one past the largest index found, which is the next index to write.
          max=currVal+1;
        }
      }
    }
    // When no file matches the prefix, both counters stay at 0.
    if(min != -1){
      this.dataFilesStartCount=min;
    }
    if(max != -1){
      this.dataFilesEndCount=max;
    }
  }//fun ends
}
