/*
 * Erste request: validates field values, builds the binary request frame with an XOR checksum, and
 * renders it as masked text or a readable dump. toByteArray reads the sequence number and the
 * "stx" parameter from the linked EftPosErste, so setEftPos must be called first.
 * createDebugResponse builds a fixed sample reply in the same frame format.
 */
package hr.taltalix.eftpos.providers;

import hr.taltalix.eftpos.EftPos;
import hr.taltalix.eftpos.EftPosInvalidDataException;
import hr.taltalix.eftpos.TransactionImpl;

import static hr.taltalix.eftpos.providers.EftPosErste.ACK;
import static hr.taltalix.eftpos.providers.EftPosErste.ETX;
import static hr.taltalix.eftpos.providers.EftPosErste.FS;
import static hr.taltalix.eftpos.providers.EftPosErste.NACK;
import static hr.taltalix.eftpos.providers.EftPosErste.STX;
import static hr.taltalix.eftpos.providers.EftPosErste.SYN;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TransactionErste extends TransactionImpl
{
	/**
	 * Package-private. setEftPos casts to EftPosErste, so passing any other EftPos throws
	 * ClassCastException there.
	 */
	EftPosErste eftPos = null;
	
	public TransactionErste(int transactionType) throws EftPosInvalidDataException
	{
		// The type is checked on construction, so an instance never holds an unsupported type.
		setTransactionType(transactionType);
	}
	
	@Override
	public void checkTransactionType(int transactionType) throws EftPosInvalidDataException
	{
		// supported: purchase, refund, preauthorization, preauthorization completion, instalment, void
		switch (transactionType)
		{
		case 1:
		case 2:
		case 5:
		case 6:
		case 8:
		case 9:
			return;
			
			default:
				throw new EftPosInvalidDataException("Neispravan tip transakcije");
		}
	}
	@Override
	public void checkAmount(double amount)  throws EftPosInvalidDataException
	{
		// The cents string may have at most 11 characters: 999999999.99 gives "99999999999" and
		// passes, while 1000000000.00 gives twelve characters and fails.
		if(removeDecimalPoint(amount).length() > 11)
			throw new EftPosInvalidDataException("Iznos transakcije je prevelik");
	}
	@Override
	public void checkAmount2(double amount2)  throws EftPosInvalidDataException
	{
		if(removeDecimalPoint(amount2).length() > 11)
			throw new EftPosInvalidDataException("Iznos transakcije je prevelik");
	}
	@Override
	public void checkRateNumber(int rateNumber)  throws EftPosInvalidDataException
	{
		// The range fits the two-digit rate field that toByteArray zero-fills.
		if(rateNumber < 2 || rateNumber > 99)
			throw new EftPosInvalidDataException("Broj rata mora biti između 2 i 99");
	}
	@Override
	public void checkAuthCode(String authCode)  throws EftPosInvalidDataException
	{
		// Up to six characters are allowed, an empty code included.
		if(authCode.length() > 6)
			throw new EftPosInvalidDataException("Autorizacijski kod ne smije biti duži od 6 znakova");
	}
	/**
	 * No check, so any track value is accepted, as with PAN, expiry date and validation code
	 * below.
	 */
	@Override
	public void checkTrack2(String track2)  throws EftPosInvalidDataException
	{
	}
	@Override
	public void checkPAN(String PAN)  throws EftPosInvalidDataException
	{
	}
	@Override
	public void checkExpiryDate(String expiryDate)  throws EftPosInvalidDataException
	{
	}
	@Override
	public void checkValidationCode(String validationCode)  throws EftPosInvalidDataException
	{
	}
	/**
	 * Writes the frame in a fixed order: STX, a zero block, sequence number, type code, a fixed
	 * marker and an optional void ID. FS-separated fields follow: amount, second amount, fixed
	 * fields, card entry mark and data, empty fields and the instalment field, then ETX and the
	 * checksum. Failures while writing fields are rethrown as EftPosInvalidDataException with a
	 * message for that field.
	 */
	@Override
	public byte[] toByteArray() throws EftPosInvalidDataException
	{
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		os.write(STX);
		// A second STX is written when the terminal parameter "stx" equals "double" in any case.
		String stxDouble = getEftPos().getParameter("stx");
		if(null != stxDouble && stxDouble.compareToIgnoreCase("double") == 0)
		{
			os.write(STX);
		}
		os.write('0');
		os.write('0');
		os.write('0');
		os.write('0');
		os.write('0');
		os.write('0');
		try {
			// Sequence number zero-filled to four digits: 7 gives "0007", and longer numbers are
			// written whole. A missing number causes a NullPointerException, which is reported as
			// an invalid sequence number.
			os.write(zeroFill(eftPos.getSeqNumber().toString(), 4).getBytes());
		} catch (Exception e) {
			throw new EftPosInvalidDataException("Neispravan Sequential Number");
		} 
		try
		{
			// Maps the internal type to a wire code: 1 to "01", 2 to "05", 5 to "02", 6 to "21", 8
			// to "20", 9 to "10".
			switch(getTransactionType())
			{
			case 1:
				os.write("01".getBytes());
				break;
			case 2:
				os.write("05".getBytes());
				break;
			case 5:
				os.write("02".getBytes());
				break;
			case 6:
				os.write("21".getBytes());
				break;
			case 8:
				os.write("20".getBytes());
				break;
			case 9:
				os.write("10".getBytes());
				break;
				default:
					throw new EftPosInvalidDataException("Neispravan tip transakcije");			
			}
		}
		catch(Exception e)
		{
			throw new EftPosInvalidDataException("Neispravan tip transakcije");			
		}
		
		
		os.write('1');
		os.write('0');
		os.write('0');
		// Only for void, the stored ID is zero-filled to six, the width ResponseErste reads. A
		// null ID writes nothing here, though checkFields requires an ID for void.
		if(getTransactionType() == 9)
		{
			String id = getTransactionID();
			if(id != null)
			{
				try
				{
					os.write(zeroFill(id,6).getBytes());
				}
				catch(Exception e)
				{
					throw new EftPosInvalidDataException("Neispravan id transakcije");			
				}
			}
		}
		os.write(FS);
		
		// Void sends empty amount fields. Other types round to cents and write the cents without a
		// point, so 7.25 gives "725". A null amount leaves the field empty.
		if(getTransactionType() != 9)
		{
			Double amount = getAmount();
			if(null != amount)
			{
				try 
				{
					amount = Math.round(amount*100)/100.0d;
					os.write(removeDecimalPoint(amount).getBytes());
				} catch (Exception e) {
					throw new EftPosInvalidDataException("Neispravan ili nepostojeći iznos transakcije");
				} 
			}
		}
		
		os.write(FS);
		
		if(getTransactionType() != 9)
		{
			Double amount = getAmount2();
			if(null != amount)
			{
				try 
				{
					amount = Math.round(amount*100)/100.0d;
					os.write(removeDecimalPoint(amount).getBytes());
				} catch (Exception e) {
					throw new EftPosInvalidDataException("Neispravan ili nepostojeći iznos transakcije");
				} 
			}
		}
		
		os.write(FS);
		os.write('+');
		os.write('2');
		
		os.write(FS);
		
		os.write('1');
		os.write('9');		
		os.write('1');		
		os.write(FS);
		try
		{
			// The entry mark is "M" with track2, otherwise "K" with a PAN, and nothing with
			// neither. Track2 wins when both are set, and the matching data follows the next FS.
			if(null != getTrack2())
			{
				os.write("M".getBytes());
			}
			else if(null != getPAN())
			{
				os.write("K".getBytes());				
			}
			os.write(FS);
			if(null != getTrack2())
			{
				os.write(getTrack2().getBytes());
			}
			else if(null != getPAN())
			{
				os.write(getPAN().getBytes());	
			}
		}
		catch(Exception e)
		{
			throw new EftPosInvalidDataException("Neispravan broj kartice");			
		}
		os.write(FS);
		os.write(FS);
		os.write(FS);
		os.write(FS);
		// Instalment adds "IF", the rate zero-filled to two digits, and "D00", so 12 gives
		// "IF12D00". A missing rate throws NullPointerException, which is reported as an invalid
		// rate number.
		if(getTransactionType() == 8)
		{
			try
			{
				String rates = "IF" + zeroFill(getRateNumber().toString(), 2) + "D00";
				os.write(rates.getBytes());
			}
			catch(Exception e)
			{
				throw new EftPosInvalidDataException("Neispravan ili nepostojeći broj obroka");			
			}			
		}
		os.write(FS);
		os.write(ETX);
		// Placeholder 0 for the checksum, so the XOR below starts from zero.
		os.write(0x00);
			
		byte[] retVal = os.toByteArray();
		
		// last byte is the XOR checksum of everything after the leading STX
		int len = retVal.length - 1;
		// The range covers the doubled STX when present and the ETX. Bytes 0x30 and 0x31 alone
		// would give 0x01.
		for(int i = 1; i < len; i++)
		{
			retVal[len] ^= retVal[i];
		}
		
		return retVal;
	}
	
	/**
	 * Gives the type name, the amount except for void, then the auth code for type 6 or the rate
	 * for type 8. Track2 is shown fully masked. Otherwise the PAN, showing its last four
	 * characters, and the expiry date appear only when both are set.
	 */
	@Override
	public String toString()
	{
		String s = "";
		switch(getTransactionType())
		{
		case 1:
			s = "PURCHASE";
			break;
		case 2:
			s = "REFUND";
			break;
		case 5:
			s = "PREAUTHORIZATION";
			break;
		case 6:
			s = "PREAUTHORIZATION COMPLETITION";
			break;
		case 8:
			s = "INSTALMENT";
			break;
		case 9:
			s = "VOID";
			break;
			default:
				s = "UNKNOWN TRANSACTIOn TYPE";
				break;			
		}
		
		if(getTransactionType() != 9)
			s += ", AMOUNT=" + getAmount();
		if(getTransactionType() == 6)
			s += ", AUTH CODE=" + getAuthorizationCode();
		else if(getTransactionType() == 8)
			s += ", RATE NUMBER=" + getRateNumber();
		else if(getTransactionType() == 3)
			s += ", CASH BACK AMOUNT=" + getAmount2();

		String track2 = getTrack2();
		if(null != track2)
		{
			s += ", TRACK2=" + mask(track2, 0);
		}
		else
		{
			String PAN = getPAN();
			String expiryDate = getExpiryDate();
			String validationCode = getValidationCode();
			if(null != PAN && null != expiryDate)
			{
				s += ", PAN=" + mask(PAN, 4);
				s += ", EXPIRY DATE=" + mask(expiryDate, 0);
				if(null != validationCode)
				{
					s += ". VALIDATION CODE=" + mask(validationCode, 0);
				}				
			}
		}
		return s;
	
	}
	
	/**
	 * Replaces all but the last visible characters with stars: ("123456",2) gives "****56". A
	 * visible count of 0 hides everything, and a count at or above the length hides nothing.
	 */
	private static String mask(String value, int visible)
	{
		StringBuilder sb = new StringBuilder(value.length());
		int hidden = Math.max(0, value.length() - visible);
		for(int i = 0; i < value.length(); i++)
		{
			sb.append(i < hidden ? '*' : value.charAt(i));
		}
		return sb.toString();
	}
	
	/**
	 * Dumps the frame without its leading STX. Control bytes appear by name in angle brackets, so
	 * a doubled STX shows as <STX>. Other bytes appear as characters, falling back to two
	 * lowercase hex digits when %c rejects a byte. The checksum byte ends the dump in uppercase
	 * hex. Invalid data yields a fixed text instead.
	 */
	@Override
	public String toHexString()
	{
		String s = "";
		
		try
		{
			byte b[] = toByteArray();
			
			for(int i = 1; i < b.length - 1; i++)
			{
				if(b[i] == ETX)
					s += "<ETX>";
				else if(b[i] == STX)
					s += "<STX>";
				else if(b[i] == FS)
					s += "<FS>";
				else if(b[i] == ACK)
					s += "<ACK>";
				else if(b[i] == NACK)
					s += "<NACK>";
				else if(b[i] == SYN)
					s += "<SYN>";
				else
				{
					try
					{
						s += String.format("%c", b[i]);
					}
					catch(Exception e)
					{
						s += String.format("<%02x>", b[i]);					
					}
				}
			}
			s += String.format("<%02X>", b[b.length-1]);
		}
		catch(EftPosInvalidDataException e)
		{
			return "Neispravni podaci";
		}
	
		return s;
	}
	
	/**
	 * Required fields per type: an amount for 1, 2, 5 and 8, also a rate number for 8, and a
	 * transaction ID for 9. Type 6 needs nothing.
	 */
	@Override
	public void checkFields() throws EftPosInvalidDataException
	{
		switch(getTransactionType())
		{
		case 1:
			if(null == getAmount())
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");	
			break;
		case 2:
			if(null == getAmount())
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");	
			break;
		case 5:
			if(null == getAmount())
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");	
			break;
		case 6:
			break;
		case 8:
			if(null == getAmount())
				throw new EftPosInvalidDataException("Nije definiran iznos transakcije");	
			if(null == getRateNumber())
				throw new EftPosInvalidDataException("Nije definiran broj obroka");	
			break;
		case 9:
			if(null == getTransactionID())
				throw new EftPosInvalidDataException("Nije definiran ID transakcije");			
			break;
		default:
			break;
		}
		
	} 
	public EftPos getEftPos() {
		return eftPos;
	}

	public void setEftPos(EftPos eftPos) {
		this.eftPos = (EftPosErste)eftPos;
	}
	
	/**
	 * Fixed sample reply framed like toByteArray, with a leading STX, ETX and a checksum computed
	 * the same way.
	 */
	public byte[] createDebugResponse()
	{
		byte[] retVal = null;
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		
		os.write(STX);

		try
		{
			os.write("100000000101020000520003290720125503".getBytes());
			os.write(FS);
			os.write(FS);
			os.write("000000003735".getBytes()); // iznos

			os.write(FS);			
			os.write(FS);
			os.write("+2".getBytes()); // valuta
			os.write(FS);
			os.write("191".getBytes()); // ACQUIRINGINSTITUTIONIDENTITYOHIF
			os.write(FS);
			os.write("S".getBytes()); // F037
			os.write(FS);
			os.write("36560000000132".getBytes()); // MASKEDPAN
			os.write(FS);
			os.write("9999".getBytes()); // EXPIRYDATE	
			os.write(FS);
			os.write(FS);
			os.write(FS);
			os.write("01".getBytes()); // TRANSACTIONEVENT
			os.write(FS);
			os.write("008803".getBytes()); // SERVICECODE
			os.write(FS);
			os.write(FS);				
			os.write("00000000".getBytes()); // CARDACCEPTORTERMINALIDENTIFICATION
			os.write(FS);				
			os.write("0000000000".getBytes()); // CARDACCEPTORIDENTIFICATION
			os.write(FS);				
			os.write("DINERS    ".getBytes()); // CARDACEPTORNAMELOCATION
			os.write(FS);				
			os.write("PRODAJA".getBytes()); // ADDITIONALDATAPRIVATE
			os.write(FS);				
			os.write("HRK".getBytes()); // CURRENCYCODE
			os.write(FS);				
			os.write("Primjer Trgovina test    ".getBytes()); // TXT1
			os.write(FS);				
			os.write("Primjerna 1              ".getBytes()); // TXT2
			os.write(FS);
			os.write(FS);			
			os.write(FS);
			os.write("ODOBRENO                 ".getBytes()); // POSTNET
			os.write(FS);
			os.write(FS);			
			os.write(FS);		
			os.write("0000008000".getBytes()); // AMOUNT
			os.write(FS);
			os.write("E800".getBytes()); // EMVDATA
			os.write(FS);
			os.write("9278EC25".getBytes()); // APPLICATIONEXCHANGEDAT
			os.write(FS);								
			os.write(FS);
			os.write("0".getBytes()); // CUSTOMERROUTINGCODE
			os.write(FS);
			os.write("A0000001523010".getBytes()); // RID
			os.write(FS);
			os.write("DINERS CLUB".getBytes()); // LABEL
			os.write(FS);							
			os.write("0".getBytes()); // INDICATOR
			os.write(FS);
			os.write("440302".getBytes()); // BALANCE
			os.write(FS);
			os.write("0025".getBytes()); // ER
			os.write(FS);
			os.write(FS);				
			os.write(FS);							
			os.write(FS);							
			os.write(ETX);
			os.write(0x00);
			
			retVal = os.toByteArray();
			
			int len = retVal.length - 1;
			for(int i = 1; i < len; i++)
			{
				retVal[len] ^= retVal[i];
			}
			
		}
		catch(IOException e)
		{
			
		}
		
		// ByteArrayOutputStream.write(byte[]) declares IOException, hence the catch; on that path
		// null is returned.
		return retVal;
	}	
}
