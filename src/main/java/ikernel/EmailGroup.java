/*
 * Pairs a group name with a list of StringVar entries; the no-argument constructor gives an empty
 * name and a null list, and the list is stored and returned by reference, not copied.
 */
package ikernel;

import java.util.List;

public class EmailGroup 
{  
	private String groupName;
	private List<StringVar>  ListofEmailsAndUsers;
	
	public EmailGroup()
	{
		groupName = "";
		ListofEmailsAndUsers = null;
	}
	public EmailGroup(String gn, List<StringVar>  leau)
	{
		groupName = gn;
		ListofEmailsAndUsers = leau;
	}
	
	public void setGroupName(String gn) {  
		   this.groupName = gn;
	   }

	public void setListofEmailsAndUsers(List<StringVar>  leau) {  
		   this.ListofEmailsAndUsers = leau;
	   }
	
	public String getGroupName() {  
		   return this.groupName;  
	   }
	 
	public List<StringVar> getListofEmailsAndUsers() {  
		   return this.ListofEmailsAndUsers;  
	   }
	
}
