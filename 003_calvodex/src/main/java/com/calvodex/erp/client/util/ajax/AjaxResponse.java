/*
 * Holds message objects in the order they were added and renders them as a bracketed list; when
 * the messages are JSON text, the result is a JSON array.
 */
package com.calvodex.erp.client.util.ajax;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class AjaxResponse {

        private static final Logger LOGGER = Logger.getLogger(AjaxResponse.class
                        .getName());

        private ArrayList msgList = new ArrayList();

        public void add(AjaxMessageObject amo){
                msgList.add(amo);
        }

        /**
         * Joins each element's toString with " , " inside "[ " and " ]"; an empty list gives "[
         * ]", and a single message m gives "[ m ]".
         */
        @Override
        public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append("[ ");
                Iterator e = msgList.iterator();
                if (e.hasNext()) {
                        sb.append(e.next().toString());
                }
                while (e.hasNext()) {
                        sb.append(" , ");
                        sb.append(e.next().toString());
                }
                sb.append(" ]");
                return sb.toString();
        }
}
