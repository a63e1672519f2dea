/*
 * Defines the JSON key names and command values used in requests to the rendezvous server and in
 * its answer, grouped by command and then into request parameters and response keys.
 */
package elvevia.holepunching.rendezvousserver;

public class RendezvousServerCommands
{

	private RendezvousServerCommands()
	{
	}

	/**
	 * The value under this key selects one of the two COMMAND_S values below.
	 */
	public final static String COMMANDNAME_S = "command";

	public class WAITFORRENDEZVOUS
	{
		private WAITFORRENDEZVOUS()
		{
		}

		public final static String COMMAND_S = "waitforrendezvous"; // rendezvous waiting-client

		public class PARAMS
		{
			public final static String RENDEZVOUSUNIQUENR_S="rendezvousuniquenr";
			public final static String LOCAL_IP_ADDRESSES_LS = "localipaddresses";
			public final static String LOCAL_PORT_I = "localport";
		}

		public class RESPONSE
		{
			/**
			 * These are the keys of the answer that both clients receive, and
			 * RendezvousInfo.getByString reads the same strings, including the mixed case of the
			 * two remote-port keys.
			 */
			public final static String ACTOR_REMOTE_PORT_I = "actorRemotePort";
			public final static String ACTOR_LOCAL_PORT_I = "actorlocalport";
			public final static String ACTOR_REMOTE_ADDRESS_S = "actorremoteaddress";
			public final static String ACTOR_LOCAL_ADDRESSES_LS = "actorlocaladdresses";

			public final static String REACTOR_REMOTE_PORT_I = "reactorRemotePort";
			public final static String REACTOR_LOCAL_PORT_I = "reactorlocalport";
			public final static String REACTOR_REMOTE_ADDRESS_S = "reactorremoteaddress";
			public final static String REACTOR_LOCAL_ADDRESSES_LS = "reactorlocaladdresses";
		}
	}

	public class CONNETTOWAITINGCLIENT
	{
		private CONNETTOWAITINGCLIENT()
		{
		}

		public final static String COMMAND_S = "connecttowaitingclient";

		public class PARAMS
		{
			public final static String RENDEZVOUSUNIQUENR_S="rendezvousuniquenr";
			public final static String LOCAL_PORT_I = "localport";
			public final static String LOCAL_IP_ADDRESSES_LS = "localipaddresses";
		}
	}
}
