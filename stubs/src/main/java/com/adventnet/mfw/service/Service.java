// Stand-in for the maker's framework host (com.adventnet.mfw): the life cycle of a service that the host creates,
// starts, stops and destroys (ERPService, O365Service).
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service {
    void create(DataObject serviceDO) throws Exception;

    void start() throws Exception;

    void stop() throws Exception;

    void destroy() throws Exception;
}
