/*
 * Writes mailbox permission lines into one dump file named MailboxPermission. Each item is a list
 * of comma-separated strings, and each string's commas become the database field delimiter before
 * it is written. The file is flushed once, in IGNORE mode, after every item, and an exception
 * before that point skips the flush.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;

public class MailboxPermissionQueue extends AbstractQueue{

	@Override
	public void process(ArrayList items)
	{
		String filename = "MailboxPermission";
		FileDumpWriter fileDumpWriter = new FileDumpWriter(filename);
		try
        {

            Iterator iterator = items.iterator();
            String fieldDelimiter = DBUtil.getFieldDelimiter();

            while (iterator.hasNext())
            {

            	ArrayList<String> permissions = (ArrayList) iterator.next();

                for(int i=0;i < permissions.size(); i++)
                {

                	String permission = permissions.get(i);
                	permission = permission.replaceAll(",", fieldDelimiter);
                	fileDumpWriter.writeData(permission);

                }

            }

            fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE,null);
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
	}
}
