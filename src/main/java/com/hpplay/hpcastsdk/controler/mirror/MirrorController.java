/*
 * Drives a mirror stream to one device. start asks StreamPortRequester for a data port, stores it
 * on the device and registers a StreamRegistrar. sendBuffer and sendBuffers push data through that
 * registrar, and stop closes it. start must succeed before sending or calling getSession, since
 * those methods dereference session and device.
 */
package com.hpplay.hpcastsdk.controler.mirror;

import com.hpplay.hpcastsdk.module.mirror.HappyCastDevice;
import com.hpplay.hpcastsdk.module.session.MirrorSession;

import java.nio.ByteBuffer;

public class MirrorController {

	// 投屏目标设备
	private HappyCastDevice device = null;

	// 数据推送通道
	private StreamRegistrar session = null;

	public MirrorController() {

	}

	public MirrorSession getSession() {

		return new MirrorSession(session.buildSessionParams(device.getDeviceID()));
	}

	public boolean start(HappyCastDevice targetDevice) {
		// 1. 记录设备对象
		device = targetDevice;

		// 2. 获取设备的数据端口
		StreamPortRequester request = new StreamPortRequester(device);
		int dataPort = request.requestDataPort();
		// A port of zero or below counts as failure, and it returns before any session is created
		// or touched.
		if (dataPort <= 0) {
			return false;
		}

		// 3. 记录端口
		device.setMirrorServicePort(dataPort);

		// 4. 打开推送通道，失败则关闭
		if (session == null) {
			session = new StreamRegistrar(device);
		}

		// If registration fails, stop closes the session and clears it, so the next start builds a
		// fresh StreamRegistrar.
		boolean bOpen = session.registerStream(null);
		if (true == bOpen) {
			return true;
		} else {
			stop();
		}
		return false;
	}

	public boolean sendBuffer(ByteBuffer buffer) {
		// 1. check parameters
		if (buffer == null) {
			return false;
		}
		// Passes the buffer straight to the registrar and returns its result.
		return session.sendBuffer(buffer);
	}

	public boolean sendBuffers(ByteBuffer[] buffers) {
		// 1. check parameters
		if (buffers == null) {
			return false;
		}

		boolean bSend = session.sendBuffers(buffers);
		if (true == bSend) {
			return true;
		}
		return false;
	}

	public void stop() {
		if (session != null) {
			session.closeConnection();
			session = null;
		}
	}
}
