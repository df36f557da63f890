/*
 * Plain record with public int and String fields, all preset to 0 or empty so none start null.
 */
package com.velsalio.ecardkeyb.data;

public class CardObj {

	public int	ID		=	0;
	public String Code	=	"";

	public int DoorID	=	0;
	public String DoorName = "";
	
	public int Type		=	0;
	public String HouseNo	=	"";
	public String Name	=	"";
	public String Phone	=	"";
	
	public CardObj() {
		
	}
}
