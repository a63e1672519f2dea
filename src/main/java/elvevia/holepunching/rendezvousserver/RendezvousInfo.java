/*
 * Turns the JSON answer that the rendezvous server sends to both clients into the two peers'
 * addresses and ports, and builds the connection strategies to try from them. The actor is the
 * client that waited and the reactor is the one that connected to it. getByString fills an
 * instance from that JSON, getStrategy then yields an ordered list of Strategy values, and a
 * caller records the one that worked with setUsedActorStrategy.
 */
package elvevia.holepunching.rendezvousserver;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import elvevia.holepunching.utils.JSONUtils;

public class RendezvousInfo
{

	private static Logger logger = Logger.getLogger(RendezvousInfo.class);

	// the client that was waiting for the rendezvous
	private String actorRemoteIp;
	private int actorRemotePort;
	private List<String> actorLocalIps;
	private int actorLocalPort;

	// the client that connected to the waiting client
	private String reactorRemoteIp;
	private int reactorRemotePort;
	private List<String> reactorLocalIps;
	private int reactorLocalPort;

	// the working strategy
	private Strategy usedActorStrategy;

	public enum StrategyTypeEnum
	{
		/**
		 * Each constant's text is what toString returns, so it reads as a log phrase and not as
		 * the constant name.
		 */
		CONNECTED_LOCAL_BEHIND_SAME_LOCAL_IP("connected locally, behind the same local-ip"),
		CONNECTED_LOCAL_BEHIND_SAME_NETWORK("connected locally, behind the same network"),
		CONNECTED_LOCAL("connected locally"),
		CONNECTED_REMOTE_NOT_BEHIND_NAT("connected remotely, not behind NAT"),
		CONNECTED_REMOTE("connected remotely by hole punching"),
		CONNECTED_VIA_FORWARD_CLIENT("connected via forward socket");

		private String text = null;

		private StrategyTypeEnum(String text)
		{
			this.text = text;
		}

		@Override
		public String toString()
		{
			return text;
		}
	}

	// the strategies to try, without duplicates
	public LinkedList<Strategy> getStrategy()
	{
		// The LinkedHashSet keeps strategies in the order they are added and drops any that equals
		// an earlier one; it gets a single entry here, hole punching to the actor's remote IP with
		// the actor not being the connecting side.
		LinkedHashSet<Strategy> strategyList = new LinkedHashSet<RendezvousInfo.Strategy>();

		strategyList.add(new Strategy(StrategyTypeEnum.CONNECTED_REMOTE, false, actorRemoteIp, true));

		LinkedList<Strategy> list = new LinkedList<RendezvousInfo.Strategy>();
		for (Strategy strategy : strategyList)
		{
			list.add(strategy);
		}

		return list;
	}

	// define one strategy
	public class Strategy
	{
		/**
		 * This field is not part of toString, so equals and hashCode ignore it, and two strategies
		 * that differ only in type count as duplicates.
		 */
		private StrategyTypeEnum strategyType;

		private boolean actorIsConnecting;

		private String ip;

		private boolean isRemoteConnection;

		public Strategy(StrategyTypeEnum strategyType, boolean actorIsConnecting, String ip, boolean isRemoteConnection)
		{
			this.strategyType = strategyType;
			this.actorIsConnecting = actorIsConnecting;
			this.ip = ip;
			this.isRemoteConnection = isRemoteConnection;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof Strategy))
			{
				return false;
			}

			if (obj.toString().equals(toString()))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		@Override
		public int hashCode()
		{
			return toString().hashCode();
		}

		@Override
		public String toString()
		{
			StringBuilder builder = new StringBuilder();

			// With no IP this gives actorIsConnecting:falseip:nullisRemoteConnection:true, because
			// the parts are joined with no separators.
			return builder.append("actorIsConnecting:" + actorIsConnecting).append("ip:" + ip).append("isRemoteConnection:" + isRemoteConnection).toString();
		}

		public String getIp()
		{
			return ip;
		}

		public StrategyTypeEnum getStrategyType()
		{
			return strategyType;
		}

		public boolean isActorIsConnecting()
		{
			return actorIsConnecting;
		}

		public boolean isRemoteConnection()
		{
			return isRemoteConnection;
		}
	}

	/**
	 * Throws JSONException if the text is not a JSON object or if any of the eight keys is missing
	 * or cannot be read as the needed type; the keys, including the mixed-case remote-port names,
	 * must match RendezvousServerCommands.WAITFORRENDEZVOUS.RESPONSE exactly.
	 */
	public static RendezvousInfo getByString(String rendevousInfoString) throws JSONException
	{
		RendezvousInfo info = new RendezvousInfo();

		JSONObject infoObj = new JSONObject(rendevousInfoString);
		info.actorRemoteIp = infoObj.getString("actorremoteaddress");
		info.actorRemotePort = infoObj.getInt("actorRemotePort");
		info.actorLocalIps = JSONUtils.generateStringList(infoObj.getJSONArray("actorlocaladdresses"));
		info.actorLocalPort = infoObj.getInt("actorlocalport");

		info.reactorRemoteIp = infoObj.getString("reactorremoteaddress");
		info.reactorRemotePort = infoObj.getInt("reactorRemotePort");
		info.reactorLocalIps = JSONUtils.generateStringList(infoObj.getJSONArray("reactorlocaladdresses"));
		info.reactorLocalPort = infoObj.getInt("reactorlocalport");

		return info;
	}

	public int getActorRemotePort()
	{
		return actorRemotePort;
	}

	public int getActorLocalPort()
	{
		return actorLocalPort;
	}

	public int getReactorRemotePort()
	{
		return reactorRemotePort;
	}

	public int getReactorLocalPort()
	{
		return reactorLocalPort;
	}

	public String getActorRemoteIp()
	{
		return actorRemoteIp;
	}

	public String getReactorRemoteIp()
	{
		return reactorRemoteIp;
	}

	/**
	 * Stays null until a caller sets it, because nothing in this class picks a strategy.
	 */
	public Strategy getUsedActorStrategy()
	{
		return usedActorStrategy;
	}

	public void setUsedActorStrategy(Strategy usedActorStrategy)
	{
		this.usedActorStrategy = usedActorStrategy;
	}
}
