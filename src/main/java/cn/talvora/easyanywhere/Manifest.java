package cn.talvora.easyanywhere;

public final class Manifest {
	public static final class permission {
		public static final String broadcast_permission = "cn.talvora.easyanywhere.broadcast_permission";
	}
}
