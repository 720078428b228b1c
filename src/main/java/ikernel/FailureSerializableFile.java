package ikernel;

import java.io.Serializable;

public class FailureSerializableFile implements Serializable 
{
   
private String code;
private String desc;
private int id_equip;
private String modo;
private String causa;
private int detection;
private int severity;
private String setpoint;
   
   public FailureSerializableFile() 
   {
      this( "", "", 0, "", "", 0, 0, "" );
   }

   // initialize a FailureSerializableFile record
   public FailureSerializableFile( String code, String desc, int id_equip, String modo, String causa, int detection, int severity, String setpoint) 
   {
      setCode(code);
      setName(desc);
      setEquip(id_equip);
      setModo(modo);
      setCausa(causa);
      setDetection(detection);
      setSeverity(severity);
   	  setSetpoint(setpoint);

   } // end constructor

   // get code name
   public String getCode() 
   {
      return code;
   } // end method getCode

   // set code name
   public void setCode( String code ) 
   {      
      this.code = code;
   } // end method setCode
   
   // get description name
   public String getName() 
   {
      return desc;
   } // end method getName

   // set description name
   public void setName( String desc ) 
   {      
      this.desc = desc;
   } // end method setName

   // get equipment id
   public int getEquip() 
   {
      return id_equip;
   } // end method getEquip

   // set equipment id number
   public void setEquip( int id_equip ) 
   {      
      this.id_equip = id_equip;
   } // end method setEquip
   
   // get failure mode
   public String getModo() 
   {
      return modo;
   } // end method getModo

   // set failure mode
   public void setModo( String modo ) 
   {      
      this.modo = modo;
   } // end method setModo
 
    // get failure cause
   public String getCausa() 
   {
      return causa;
   } // end method getCausa

   // set failure cause
   public void setCausa( String causa ) 
   {      
      this.causa = causa;
   } // end method setCausa
   
   public int getDetection() 
   {
       return detection;
   } // end method getDetection

   // set detection
   public void setDetection(int detection) 
   {      
       this.detection = detection;
   } // end method setDetection
   
   public int getSeverity() 
   {
      return severity;
   } // end method getSeverity

   // set severity
   public void setSeverity( int severity) 
   {
       this.severity = severity;
   } // end method setSeverity
   
   //get setpoint
   public String getSetpoint() 
   {
       return setpoint;
   } // end method getSetpoint

   //set setpoint
   public void setSetpoint(String setpoint) 
   {
       this.setpoint = setpoint;
   } // end method setSetpoint
   
   // get failure nugh number
   public String getTableNumber(String ncode) 
   {
      String ntable = ncode.substring(1, 2);
      return ntable;
   } // end method getTableNumber
   
} // end class FailureSerializableFile
