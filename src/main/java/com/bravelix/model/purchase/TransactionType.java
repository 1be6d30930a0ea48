/*
 * Kinds of purchase transaction, each mapped to an integer code by the instance method valueOf().
 */
package com.bravelix.model.purchase;

public enum TransactionType {
   OneTime,
   Repeat,
   Credit,
   iPhone,
   AddCredit,
   Free,
   Management,
   PayPalExpress,
   PayPalExpressCompleted,
   PromoCode,
   ExtraContent,
   Nook,
   Android_Collections,
   Google_Checkout,
   Android_Amazon_Collections,
   Android_Storefront,
   Android_Amazon_StoreFront;

   /**
    * Returns each constant's 1-based position in declaration order, e.g. Credit is third so gives
    * 3, and Android_Amazon_StoreFront gives 17; the starting 16 is returned only for a constant
    * with no case, so a new constant needs its own case to get a distinct code. This no-argument
    * method is separate from the static Enum valueOf(String).
    */
   public int valueOf(){
	   int result=16;
	   switch (this) {
		case OneTime:
			result=1;
			break;
		case Repeat:
			result=2;
			break;
		case Credit:
			result=3;
			break;
		case iPhone:
			result=4;
			break;
		case AddCredit:
			result=5;
			break;
		case Free:
			result=6;
			break;
		case Management:
			result=7;
			break;
		case PayPalExpress:
			result=8;
			break;
		case PayPalExpressCompleted:
			result=9;
			break;
		case PromoCode:
			result=10;
			break;
		case ExtraContent:
			result=11;
			break;
		case Nook:
			result=12;
			break;
		case Android_Collections:
			result=13;
			break;
		case Google_Checkout:
			result=14;
			break;
		case Android_Amazon_Collections:
			result=15;
			break;
		case Android_Storefront:
			result=16;
			break;
		case Android_Amazon_StoreFront:
			result=17;
			break;
		}   
	   return result;
   }
}
