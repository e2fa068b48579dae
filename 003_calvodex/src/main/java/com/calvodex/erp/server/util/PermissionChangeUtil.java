/*
 * Holds six independent String values, each written through its own setter and read through its
 * own getter. No method reads or writes more than one field.
 */
package com.calvodex.erp.server.util;

public class PermissionChangeUtil
{
    /**
     * Each field starts as null, and each setter stores whatever it receives, including null or
     * empty strings, without checks, so a getter returns null until its setter is called.
     */
    private String MODIFICATION_TYPE=null;
    private String ACE_TYPE=null;
    private String SECURITY_PRINCIPAL=null;
    private String PERMISSION=null;
    private String APPLIES_TO=null;
    private String INHERITED_ACE=null;

    public PermissionChangeUtil()
    {
    }
    public void setMODIFICATION_TYPE(String MODIFICATION_TYPE)
    {
        this.MODIFICATION_TYPE =MODIFICATION_TYPE ;
    }
    public String getMODIFICATION_TYPE()
    {
        return MODIFICATION_TYPE;
    }
    public void setACE_TYPE(String ACE_TYPE)
    {
        this.ACE_TYPE=ACE_TYPE;
    }
    public String getACE_TYPE()
    {
        return ACE_TYPE;
    }
    public void setSECURITY_PRINCIPAL(String SECURITY_PRINCIPAL)
    {
        this.SECURITY_PRINCIPAL=SECURITY_PRINCIPAL;
    }
    public String getSECURITY_PRINCIPAL()
    {
        return SECURITY_PRINCIPAL ;
    }
    public void setAPPLIES_TO(String APPLIES_TO)
    {
        this.APPLIES_TO =APPLIES_TO;
    }
    public String getAPPLIES_TO()
    {
        return APPLIES_TO;
    }
    public void setINHERITED_ACE(String INHERITED_ACE)
    {
        this.INHERITED_ACE = INHERITED_ACE;
    }
    public String getINHERITED_ACE()
    {
        return INHERITED_ACE;
    }
    public void setPERMISSION(String PERMISSION)
    {
        this.PERMISSION =PERMISSION ;
    }
    public String getPERMISSION()
    {
        return PERMISSION ;
    }
}//end PermissionChangeUtil
