/*
 * Public-field record whose ints all start at 0 and whose Strings all start empty, so none are
 * null after construction.
 */
package com.velsalio.ecardkeyb.data;

public class DoorObj {

	public int ID			=	0;
	public String Code		=	"";
	public int Type			=	0;
	public int inactive_card=	0;
	public String Name		=	"";
	public String SSIDEnd	=	"";
	public String UpTime	=	"";
	
	public DoorObj(){}
}
