/*
 * Writes each batch of mailbox AD permission lines into one "MailboxAdPermission" file dump,
 * flushed once per batch with the IGNORE option. Items are not grouped by registration and no
 * flush task is recorded, so isCompleted does not wait on these flushes.
 */
package com.calvodex.erp.server.queue;

import com.calvodex.erp.server.dbloaders.FileDumpWriter;
import com.calvodex.erp.server.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Queue for Mail Box AD Permissions
 */
public class MailboxAdPermissionQueue extends AbstractQueue
{

    public MailboxAdPermissionQueue() {
        super();
    }

    @Override
    public void process(ArrayList cl)
    {
        FileDumpWriter fileDumpWriter = new FileDumpWriter("MailboxAdPermission");
        try
        {
            Iterator iterator = cl.iterator();
            String fieldDelimiter = DBUtil.getFieldDelimiter();

            while(iterator.hasNext())
            {
                // Each item must be a list of strings; every comma in a line becomes the database
                // field delimiter before the line is written.
                ArrayList<String> permissions = (ArrayList<String>) iterator.next();
                for(int i = 0; i < permissions.size(); i ++){
                    String permission = permissions.get(i);
                    permission = permission.replaceAll("," , fieldDelimiter);
                    fileDumpWriter.writeData(permission);
                }
            }

            fileDumpWriter.flush(FileDumpWriter.FileDumpOption.IGNORE, null);

        }
        catch(Exception e){
            e.printStackTrace();
        }

    }
}
