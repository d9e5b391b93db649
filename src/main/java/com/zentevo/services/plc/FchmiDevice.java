package com.zentevo.services.plc;

import com.schneiderautomation.util.control.Device;
import com.schneiderautomation.util.control.OptimizedMessage;
import com.schneiderautomation.util.control.ProtocolException;
import com.zentevo.data.IMultiData;

import org.apache.log4j.Category;

/**
 * An extended Device class to enable the FC Handling
 */
public class FchmiDevice extends Device
{
	final static private Category cat = Category.getInstance(FchmiDevice.class.getName());

	/**
  	 * Link back to the top level service object
 	 */
	Plc TheFchmiService;

        public FchmiDevice(Plc Sys, IMultiData data, boolean isCat) 
	{
		super(data, isCat);
		TheFchmiService = Sys;

	}

        /**
         * It's here that we can frame the errors
         */
        public void updateValues(OptimizedMessage msg, byte[] sig, int offSig) throws Exception
        {
                try
		{
			super.updateValues(msg, sig, offSig);
		}

		catch (ProtocolException pe)
		{
			// Only a bad signature sets the service error; other protocol statuses are rethrown
			// without it.
			if (pe.getStatus() == ProtocolException.BAD_SIGNATURE)
			{
				TheFchmiService.setError(2);
			}

			// Rethrown after recording, so callers still see every protocol failure; other
			// exception types pass through untouched.
			throw pe;
		}
	}
}
