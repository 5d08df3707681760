/*
 * Manages a single process-wide MINA NIO connector for image transfer, with one session per
 * ImageTask. open() builds the connector lazily under lock and attaches a SessionImageState as the
 * "image" attribute before the session opens. Its ConnectListener reports failed connects to
 * ImageTransferManager. sendImage writes packets and calls updateIdleTime before and after each
 * write to retune the reader and writer idle timeouts. checkNetworkStatus turns measured
 * throughput into requests for fewer or more transfer threads. close() marks each live task as not
 * to be retried, closes its session and disposes the connector.
 */
package com.baidu.hi.image;

import com.baidu.hi.utils.ImageProgressUtil;
import com.baidu.hi.utils.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.IoFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.core.session.IoSessionInitializer;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 图片
 */
public class ImageTunnel {
	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly constructed instance.
	 */
	private static volatile ImageTunnel instance;

	IoConnector connector;
	/**
	 * lock guards the creation and disposal of the connector. open() and the final block of
	 * close() both take it.
	 */
	private final Object lock = new byte[0];

    /**
     * 保证线程数量调整有序的count
     */
    private final AtomicInteger stableCount = new AtomicInteger(0);

	private ImageTunnel() {}

	public static ImageTunnel getInstance() {
		if (instance == null) {
			synchronized (ImageTunnel.class) {
				if (instance == null) {
					instance = new ImageTunnel();
				}
			}
		}

		return instance;
	}

	public void open(final ImageTask imageTask , String host , int port ){
		LogUtil.d("ImageTunnel" , "ImageTunnel open!");
		synchronized (lock) {

			// The connector is rebuilt whenever it is null or disposed, for example after close()
			// has set it to null.
			if( connector == null || connector.isDisposed() ){
				connector = new NioSocketConnector();
				connector.getFilterChain().addLast("codec",
						new ProtocolCodecFilter(new ImageCodecFactory()));
				// Ten-second connect timeout. An attempt still pending after this reaches
				// ConnectListener as not connected.
				connector.setConnectTimeoutMillis(10 * 1000);

				connector.setHandler(new ImageSessionHandler());
			}
            SocketAddress socketAddress = new InetSocketAddress(host, port);
			// The task goes on the session as it is made: a connect that completes at once (a near
			// server) can open the session before the listener below is added.
			ConnectFuture future = connector.connect(socketAddress, new IoSessionInitializer<ConnectFuture>() {
				@Override
				public void initializeSession(IoSession session, ConnectFuture future) {
					session.setAttribute("image" , new SessionImageState(imageTask));
				}
			});
			future.addListener(new ConnectListener(imageTask));
		}

	}

	/**
	 * A null session does nothing and the callback is not invoked. updateIdleTime(false) runs
	 * before the write to set the writer timeout. The completion listener calls
	 * updateIdleTime(true) whether or not the write succeeded, arming the reader timeout for the
	 * reply. An IOException from onSent is logged and not propagated.
	 */
	public void sendImage(IoSession session , final ImagePacket packet , final UploadImageSentCallback callback){
		if(session != null ){
			updateIdleTime(session,false , packet);
			session.write(packet).addListener(new IoFutureListener<IoFuture>() {
				@Override
				public void operationComplete(IoFuture future) {
					updateIdleTime(session,true , packet);
					if(callback != null){
						try {
							callback.onSent();
						} catch (IOException e) {
							LogUtil.w("ImageTunnel" , "UploadImageMessageSentCallback exception!");
							e.printStackTrace();
						}
					}
				}
			});
			LogUtil.I("ImageEventHandler" , "send packet serviceType=" +
                    packet.header.serviceType + " session=" + session.toString()+ "imagePacket = "  + packet.toString());
			// Upload progress for type 37 is computed once the write is queued, not when it
			// completes. The session must have been opened through open(), because a missing
			// attribute would make this dereference throw NullPointerException.
			if (packet.header.serviceType == 37) {
                // Reads the "image" attribute that open() puts on the session.
                ImageTask imageTask = ((SessionImageState)session.getAttribute("image")).imageTask;
                if (imageTask.hasPendingFragments()) {
                	ImageProgressUtil.calculateUploadProgress(imageTask);
				}
			}
		}
	}

	/**
	 * @param isExhaust 是否耗尽
	 * @param transferredBytes 字节数量
	 * @param startTime 开始时间ms
	 * @param endTime 结束时间ms
     */
	void checkNetworkStatus(boolean isExhaust , long transferredBytes , long startTime ,long endTime){
		//用于决策的吞吐量，kb/s
		double decisionThroughOutput = (double) transferredBytes/(endTime - startTime)*1000.0/1024.0;
        // Throughput is bytes per millisecond times 1000/1024, giving KB/s; for example, 204800
        // bytes over 1000 ms is 200 KB/s. If startTime equals endTime with zero bytes, the result
        // is NaN and no branch acts. When exhausted and below 80 KB/s, the stable count resets and
        // fewer threads are requested.
        if( isExhaust ){
            LogUtil.d("ImageTunnel" , "change thread num :: checkNetworkStatus --> transferBytes = " + transferredBytes + " speed = " + decisionThroughOutput + " kb/s, timeout!");
			if(decisionThroughOutput  < 80){
				stableCount.set(0);
				ImageTransferManager.getInstance().setThreadCount(false);
			}
		}else{
            LogUtil.d("ImageTunnel" , "change thread num :: checkNetworkStatus --> transferBytes = " + transferredBytes + " speed = " + decisionThroughOutput + " kb/s, success!");
            // The count is reset only by a slow exhausted result. Non-fast successes do not reset
            // it, so once it exceeds 2, every further result above 240 KB/s requests more threads.
            if( decisionThroughOutput > 240){
                if(stableCount.incrementAndGet() > 2){
                    LogUtil.d("ImageTunnel" , "change thread num :: throughOut is stable enough");
                    ImageTransferManager.getInstance().setThreadCount(true);
                }
			}
		}
	}

	/**
	 * For each managed session with a task, it disables retry, sets fragIndex to 3 and flags the
	 * report as interrupted, with ret code 6 when upOrDown is 0 and 9 otherwise. It returns true
	 * only if an active connector was disposed. A non-null but inactive connector is left in place
	 * and false is returned.
	 */
	synchronized boolean close(){
		LogUtil.w("ImageTunnel" , "ImageTunnel close!");
		if(connector !=null){
		    //此次调用close导致正在传输的图片都没有重试的机会
			Collection<IoSession> sessions = connector.getManagedSessions().values();
			if( !sessions.isEmpty() ){
				Iterator<IoSession> iterator = sessions.iterator();
				while( iterator.hasNext() ){
					IoSession session = iterator.next();
					SessionImageState state = (SessionImageState) session.getAttribute("image");
					if(state != null){
						ImageTask imageTask = state.imageTask;
						if(imageTask != null){
							imageTask.needRetry = false;
							imageTask.fragIndex = 3;
							imageTask.report.setInterrupted(true);
							if (0 == imageTask.upOrDown) {
								imageTask.report.setRetCode(6);
							} else {
								imageTask.report.setRetCode(9);
							}
						}
					}
					// Sessions that have no state attribute are still closed.
					closeSession(session);
				}
			}
		}
		synchronized( lock ){
			if( connector!=null && connector.isActive() ){
				connector.dispose();
				connector = null;
				return true;
			}else {
				return false;
			}
		}
	}
	/**
	 * 关闭这个session
	 */
	void closeSession(IoSession session ){
		LogUtil.d("ImageTunnel" , "主动close Session, id = " + session.getId());
		// close(true) closes the session immediately without waiting for queued writes to flush.
		session.close(true);
	}

	/**
	 * init is false before a write and true after it completes. Idle times are in seconds, and 0
	 * turns that idle check off. For most service types, a write sets a 5-second writer timeout
	 * and its completion switches to a 5-second reader timeout. A null packet or header leaves the
	 * config untouched.
	 */
	void updateIdleTime(IoSession session , boolean init , ImagePacket packet){
		if( session != null ){
			if( packet == null || packet.header == null ){
				return;
			}
			IoSessionConfig config = session.getConfig();
			// Whole seconds since the last read. For example, 12.7 s becomes 12, so for types
			// 35-37 a completed write sets the reader idle time to 42 s.
			int readInterval = Long.valueOf((System.currentTimeMillis() - session.getLastReadTime()) / 1000).intValue();

			if( config != null ){
				int readIdleTime = 0 ;
				int writeIdleTime = 0 ;
				switch ( packet.header.serviceType){
					case 2:
					case 3:
					case 4:
						if( init ){
							readIdleTime = 5;
						}
						if( !init ){
							writeIdleTime = 5;
						}
						config.setIdleTime(IdleStatus.READER_IDLE ,  readIdleTime );
						config.setIdleTime(IdleStatus.WRITER_IDLE , writeIdleTime);
						break;
					case 32:
					case 33:
					case 34:
						if( init ){
							readIdleTime = 5;
						}
						if( !init ){
							writeIdleTime = 5;
						}
						config.setIdleTime(IdleStatus.READER_IDLE ,  readIdleTime );
						config.setIdleTime(IdleStatus.WRITER_IDLE , writeIdleTime);
						break;
					case 35:
					case 36:
					case 37:
						// In version three, only two cases change the timeouts. Before the write
						// of sequence 0, the writer idle time is 10 s and the reader check is off.
						// After a write whose extra[0] is 1, the reader idle time is readInterval
						// + 30 and the writer check is off. Any other packet returns without
						// logging.
						if( packet.header.isVersionThree()  ){
							if( !init && packet.rqstImageInfo.seqN == 0 ){
								config.setIdleTime(IdleStatus.READER_IDLE , 0);
								config.setIdleTime(IdleStatus.WRITER_IDLE , 10);
								readIdleTime = 0;
								writeIdleTime = 10;
							}else if( init && packet.rqstImageInfo.extra[0 ] == 1){
								readIdleTime =  readInterval + 30;
								config.setIdleTime(IdleStatus.READER_IDLE , readIdleTime);
								config.setIdleTime(IdleStatus.WRITER_IDLE , 0);
							}else{
								//必须不是请求 必须不是第一次回包
								return;
							}
						}else{
							// For other versions, a completed write sets the reader idle time to
							// readInterval + 30, and a pending write sets the writer idle time to
							// 10 s.
							if( init  ){
								readIdleTime = readInterval + 30;
							}
							if( !init ){
								writeIdleTime = 10;
							}
							config.setIdleTime(IdleStatus.READER_IDLE ,  readIdleTime );
							config.setIdleTime(IdleStatus.WRITER_IDLE , writeIdleTime);
						}
						break;
					case 39:
					case 40:
					case 47:
					case 49:
						if( init ){
							readIdleTime = 5;
						}
						if( !init ){
							writeIdleTime = 5;
						}
						config.setIdleTime(IdleStatus.READER_IDLE ,  readIdleTime );
						config.setIdleTime(IdleStatus.WRITER_IDLE , writeIdleTime);
						break;
                    // Type 50 arms only a reader timeout, readInterval + 5, after the write.
                    // Before the write, both reader and writer checks are turned off.
                    case 50:
                        if( init ){
                            readIdleTime = readInterval + 5;
                        }
                        config.setIdleTime(IdleStatus.READER_IDLE , readIdleTime);
                        config.setIdleTime(IdleStatus.WRITER_IDLE , 0);
                        break;
					default:
						if( init ){
							readIdleTime = 5;
						}
						if( !init ){
							writeIdleTime = 5;
						}
						config.setIdleTime(IdleStatus.READER_IDLE ,  readIdleTime );
						config.setIdleTime(IdleStatus.WRITER_IDLE , writeIdleTime);
						break;
				}
				LogUtil.I( "ImageEventHandler" , "setIdleTime READER_IDLE:" + readIdleTime + " WRITER_IDLE:" + writeIdleTime + " serviceType:" + packet.header.serviceType + " writeTimeout: " + session.getConfig().getWriteTimeout());
			}
		}
	}

	/**
	 * Returns null, not an empty collection, when no connector exists.
	 */
	Collection<IoSession> getSessions(){
		return  connector!=null ? connector.getManagedSessions().values() : null;
	}

	/**
	 * The default callback does nothing. Callers subclass it, and onSent runs from the write's
	 * completion listener.
	 */
	public static class UploadImageSentCallback{
		public void onSent() throws IOException {
		}
	}


	/**
	 * Handles one connect attempt for one task, whose session open() gave its SessionImageState
	 * as "image", which sendImage and close() read.
	 */
	private final class ConnectListener implements IoFutureListener<ConnectFuture> {
		private final ImageTask imageTask;

		ConnectListener(ImageTask imageTask) {
			super();
			this.imageTask = imageTask;
		}

		/**
		 * If the future connected but its session is not connected, handleConnectFailure receives
		 * the session. If the future did not connect at all, because of timeout, refusal or error,
		 * the task is failed locally.
		 */
		@Override
		public void operationComplete(ConnectFuture future) {

			if (future.isConnected()) {
				IoSession session = future.getSession();
				if (session.isConnected()){
					LogUtil.w("ImageTunnel", "session create success! sessionId = " + session.getId() + " image md5 = " + imageTask.md5);
					LogUtil.d("ImageTunnel", "session num = " + session.getService().getManagedSessions().size());
				}else{
					LogUtil.w("ImageTunnel" , "session not connected! image=" + imageTask.md5);
					ImageSessionHandler.handleConnectFailure(session,true);
				}
			}else{
				LogUtil.w("ImageTunnel", "future not connected! image=" + imageTask.md5);
				handleLocalTimeout();
			}
		}

		/**
		 * Marks the task failed and picks a result string from targetType, with default for any
		 * type other than 2, 6 or 7. It sets ret code 6 for upOrDown 0, otherwise 9, and routes
		 * task type 4 to the avatar upload error path. releaseThread runs last on every branch.
		 */
		private void handleLocalTimeout() {
			imageTask.isOk = 0;
			switch (imageTask.targetType) {
				case 2:
					imageTask.result="group_download_local_timeout";
					break;
				case 6:
					imageTask.result="topic_download_local_timeout";
					break;
				case 7:
					imageTask.result="public_download_local_timeout";
					break;
				default:
					imageTask.result="double_download_local_timeout";
					break;

			}

			if (0 == imageTask.upOrDown) {
				imageTask.report.setRetCode(6);
				ImageTransferManager.getInstance().onDownloadError(imageTask,0);
			} else {
				imageTask.report.setRetCode(9);
				if (4 == imageTask.type) {
					ImageTransferManager.getInstance().onAvatarUploadError(imageTask, 0);
				} else {
					ImageTransferManager.getInstance().onUploadError(imageTask, 0);
				}
			}
			ImageTransferManager.getInstance().releaseThread();
		}
	}

}
