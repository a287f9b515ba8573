package cn.welvimex.tech.api.dao;

import java.io.InputStream;

/**
 * Most calls return nothing and pass their outcome to the listener given as the last argument.
 * Only the upgrade-file, kernel-version and signature checks answer directly through their return
 * value.
 */
public interface DeviceDao {

	/**
	 * FACTORY_KEY and MASTER_KEY share the value 1, and MAC_KEY and TD_KEY share 3. A switch over
	 * these constants cannot list both members of a pair as cases, and a received value cannot
	 * tell them apart.
	 */
	int FACTORY_KEY = 1;
	int MASTER_KEY = 1;
	int PIN_KEY = 2;
	int MAC_KEY = 3;
	int TD_KEY = 3;

	/** * 获取耳机设备插入事件状态 */
	public void getHeadSetStateListener(final EventListener.HeadSetStateListener l);
	
	/**
	 * 获取设备SN号 注释：返回SN号
	 */
	public void getSnListener(final EventListener.SnListener l);
	
	/**
	 * 获取类库版本号
	 */
	public void getLibVersionListener(final EventListener.LibVersionListener l);
	
	/**
	 * 注册客户号
	 * @param string
	 */
	public void registerCustomerCode(String string,final EventListener.RegisterCustomerListener l);
	
	/**
	 * 获取设备软固件版本号
	 */
	public void getVersionListener(final EventListener.VersionListener l);
	
	/**
	 * 返回设备当前状态
	 */
	public void queryDeviceStateListener(final EventListener.DeviceStateListener l);
	
	/**
	 * 重置设备
	 * @param l
	 */
	public void resetDeviceListener(final EventListener.ResetDeviceListener l);
	
	/**
	 * 设置命令超时时间
	 * @param second
	 */
	public void setOperationTimeoutListener(int second,final EventListener.OperationTimeOutListener l);
	
	/**
	 * 注入十六进制主密钥
	 * @param masterkey
	 * @param fixIndex 主工作密钥的位置
	 */
	public void injectMasterKey(String masterkey,int fixIndex, boolean usePlantext, final EventListener.KeyListener l);
	
	/**
	 * 注入工作密钥包含pin、mac、磁道和ic卡密钥
	 * @param decryptedType
	 * @param decryptedIndex
	 * @param keyType
	 * @param keyIndex
	 * @param keyContent
	 */
	public void injectKeyListener(int decryptedType,int decryptedIndex,int keyType,int keyIndex,String keyContent,final EventListener.KeyListener l);
	
	/**
	 * 请求刷卡操作放在响应事件后面
	 */
	public void reqSwipeCardListener(String ordersn,String orderamount, String nonce,int pwdMode,int macMode,final EventListener.SwiperCardListener l);
	
	/**
	 * 重置磁头数据
	 */
	public void resetMagHeadListener(final EventListener.MagHeadListener l);
	
	/**
	 * 获取pan数据
	 */
	public void getCardNOListener(final EventListener.CardNOListener l);
	
	/**
	 * 获取刷卡数据
	 */
	public void getTrackDataListener(final EventListener.TrackDataListener l);
	
	/**
	 * 查询某个密钥指定槽是否存在
	 * 
	 * @param keyType
	 * @param keyIndex
	 */
	public void queryKeyStateListener(int keyType,int keyIndex,final EventListener.KeyStateListener l);
	
	/**
	 * 获取指定密钥的KVC
	 * @param keyType
	 * @param keyIndex
	 */
	public void getKeyKVCListener(int keyType,int keyIndex,final EventListener.KVCListener l);
	
	/**
	 * 查询订单号
	 */
	public void queryOrderIdListener(final EventListener.OrderIdListener l);
	
	/**
	 * 查询订单金额
	 */
	public void queryOrderAmountListener(final EventListener.OrderAmountListener l);
	
	/**
	 * 发送指令
	 */
	public void sendInstruction(short[] inBuffer,final EventListener.InstructionListener l);
	
	/**
	 * 初始化更新文件
	 * 
	 * @param filePath
	 */
	public boolean initializeUpgradeFile(String filePath);
	/**
	 * Reads the upgrade image from a stream instead of a file path. The boolean is this method's
	 * only report; no listener is involved.
	 */
	public boolean initializeUpgradeFile(InputStream in);
	
	
	/**
	 * 
	 * 文件升级到设备端
	 */
	public void requestUpgrade(final EventListener.UpgradeListener l);
	
	/**
	 * 
	 * 获取内核版本
	 * 
	 * @param fileName
	 */
	public String getLocalKernelVersion(String fileName);
	
	/**
	 * 获取本地内核版本
	 */
	String getLocalKernelVersion();
	
	/**
	 * 
	 * 判断签名头文件
	 * 
	 * @param in
	 */
	public boolean isFileSigned(InputStream in);

	
	/**
	 * 设置最大输入密码pin长度
	 * 
	 * @param pinLen
	 */
	public void setPinLength(String pinLen,final EventListener.SetPinLenListener l);

	/**
	 * 返回当前输入密码pin的长度
	 */
	public void getPinLength(final EventListener.GetPinLenListener l);
	
	/**
	 * 查询激活状态
	 */
	public void queryActiveStateListener(final EventListener.ActiveStateListener l);
	
	/**
	 * 获取二磁道数据
	 */
	public void getTrack2(final EventListener.Track2Listener l);
	
	/**
	 * 获取pinBlock
	 */
	public void getPINBlock(final EventListener.PINListener l);
	
	/**
	 * 清除二磁道数据
	 */
	public void clearTrack2(final EventListener.ClearTrack2Listener l);
	
	/**
	 * 根据用户传入的数据进行mac计算
	 * @param plainText
	 * @param macKeyIndex
	 */
	public void getMACValue(String plainText,int macKeyIndex,final EventListener.MacListener l);
	
	/**
	 * 为IC共有内存区写入外部数据
	 * @param offset
	 * @param data
	 */
	public void writeDataToTerminal(int offset,String data,final EventListener.WriteDataListener l);
	
	/**
	 * 读取IC共有内存区数据
	 * @param pos
	 * @param len
	 */
	public void readDataFromTerminal(int pos,int len,final EventListener.ReadDataListener l);
	
	/**
	 * 注入加密主密钥
	 * @param fixIndex
	 * @param encrypmkData
	 */
	public void injectEncryptMasterKey(int fixIndex,String encrypmkData,final EventListener.MasterKeyListener l);
	
	/**
	 * 清除终端所有密钥
	 */
	public void cleanAllKeys(final EventListener.ClearAllKeysListener l);
	
	/**
	 * 写配置信息
	 * @param cfgCode
	 * @param data
	 */
	public void writeConfigs(int cfgCode, short[] data,final EventListener.PosWriteConfigs l);
	
	/**
	 * 读配置信息
	 * @param cfgCode
	 * @param len
	 */
	public void readConfigs(int cfgCode, int len,final EventListener.PosReadConfigs l);
	
	/**
	 * 初始化密钥库
	 * @param index
	 */
	public void resetMacMode1(int index,final EventListener.ResetMacMode1Listener l);
	
	/**
	 * 开始计算checkValue,checkValue 会直接device返回
	 * @param inData
	 */
	public void calcWithMacMode1(String inData,final EventListener.MacMode1CalcListener l);
	
	/**
	 * 初始化算法模块中的密钥
	 * @param macKeyIndex
	 * @param macDataLen
	 */
	public void resetMacModeX919(int macKeyIndex, int macDataLen,final EventListener.ResetMacModeX919 l);
	
	/**
	 * 开始计算checkValue,checkValue 会直接返回
	 * @param inData
	 */
	public void calcWithMacModeX919(String inData,final EventListener.MacModeX919CalcListener l);
	
	/**
	 * 注入十六进制密钥，不包含反馈校验值
	 * @param decryptedType
	 * @param decryptedIndex
	 * @param keyType
	 * @param keyIndex 密钥存储位置
	 * @param keyContent
	 */
	public void injectKeyWhoutKVCListener(int decryptedType,int decryptedIndex,int keyType,int keyIndex,String keyContent,final EventListener.KeyWithOutKvcListener l);
}
