package com.baidu.hi.context;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

/**
 * 保存ImageTask记录的列表，同时实现List和Iterator接口
 */
public class NodeList extends AbstractList implements Serializable, Cloneable, Iterator, List, RandomAccess {

	/**
	 * 插入记录 实现List接口代码，用于兼容List接口
	 *
	 * @param index   int
	 * @param element Object
	 */
	@Override
	public void add(int index, Object element) {
		insert(index, (DataBus) element);
	}

	/**
	 * 增加 实现List接口代码，用于兼容List接口
	 *
	 * @param element Object
	 * @return boolean
	 */
	@Override
	public boolean add(Object element) {
		return append((DataBus) element);
	}

	/**
	 * 取某一条位置的记录 实现List接口代码
	 *
	 * @param index int
	 * @return Object
	 */
	@Override
	public Object get(int index) {
		return getAt(index);
	}

	/**
	 * 下一个记录 实现Iterator接口代码
	 *
	 * @return Object
	 */
	@Override
	public Object next() {
		return nextNode();
	}

	/**
	 * 实现List接口代码，用于兼容List接口
	 *
	 * @param index int
	 * @return Object
	 */
	@Override
	public Object remove(int index) {
		return removeAt(index);
	}

	/**
	 * 实现List接口代码，用于兼容List接口
	 *
	 * @param index   int
	 * @param element Object
	 * @return Object
	 */
	@Override
	public Object set(int index, Object element) {
		return replaceAt(index, (DataBus) element);
	}

	/**
	 * 实现List接口代码，用于兼容List接口
	 *
	 * @return Object[]
	 */
	@Override
	public Object[] toArray() {
		return toNodeArray();
	}

	/**
	 * The backing array starts at ARR_SIZE slots and is never null afterwards, because size(),
	 * ensureCapacity() and the copy methods read it directly.
	 */
	public NodeList() {
		nodes = new DataBus[ARR_SIZE];
	}

	/**
	 * 新建一条记录并加到列的最后面
	 *
	 * @return DataBus 最后增加的新数据记录
	 */
	public DataBus appendNew() {
		DataBus newItem = new DataBus();
		this.append(newItem);
		return newItem;
	}

	/**
	 * 记录数量
	 *
	 * @return int
	 */
	@Override
	public int size() {
		return size;
	}

	/**
	 * 判断是否存在记录
	 *
	 * @return boolean
	 */
	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * 把记录转换成数组
	 *
	 * @return DataBus[]
	 */
	public DataBus[] toNodeArray() {
		DataBus[] result = new DataBus[size];
		System.arraycopy(nodes, 0, result, 0, size);
		return result;
	}

	/**
	 * 把记录转换成数组 实现toArray(Object[])公共方法
	 *
	 * @param a Object[]
	 * @return Object[]
	 */
	@Override
	public Object[] toArray(final Object[] a) {
		Object[] target = a;
		if (a.length < size) {
			// A short array is replaced by a new DataBus[] of exactly size slots. For example, a
			// zero-length argument with 3 records returns a new DataBus[3].
			target = (Object[]) Array.newInstance(DataBus.class, size);
		}
		System.arraycopy(nodes, 0, target, 0, size);
		// A longer array gets null right after the last record so callers can find the end. With
		// length 5 and size 3, slot 3 becomes null and slot 4 is left as it was.
		if (target.length > size) {
			target[size] = null;
		}
		return target;
	}

	/**
	 * 判断数据项是否存在 实现contains(Object)公共方法
	 *
	 * @param item Object
	 * @return boolean
	 */
	@Override
	public boolean contains(Object item) {
		return indexOf(item) >= 0;
	}

	/**
	 * 取指定项目的位置 实现indexOf(Object)公共方法
	 *
	 * @param item Object
	 * @return int
	 */
	@Override
	public int indexOf(Object item) {
		// Null is searched with == because append and insert accept null entries.
		if (item == null) {
			for (int i = 0; i < size; i++) {
				if (nodes[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < size; i++) {
				if (item.equals(nodes[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 取指定项目最后的位置 实现lastIndexOf(Object)公共方法
	 *
	 * @param item Object
	 * @return int
	 */
	@Override
	public int lastIndexOf(Object item) {
		if (item == null) {
			for (int i = size - 1; i >= 0; i--) {
				if (nodes[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = size - 1; i >= 0; i--) {
				if (item.equals(nodes[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 取记录
	 *
	 * @param index int 记录位置
	 * @return DataBus
	 */
	public DataBus getAt(int index) {
		// An index outside 0..size-1 ends in an IndexOutOfBoundsException, either from checkIndex
		// or from the array access.
		checkIndex(index);
		return nodes[index];
	}

	/**
	 * 替换记录
	 *
	 * @param index int 记录位置
	 * @param item  替换的记录
	 * @return 返回替换前的记录
	 */
	public DataBus replaceAt(int index, DataBus item) {
		checkIndex(index);
		DataBus old = nodes[index];
		nodes[index] = item;
		return old;
	}

	/**
	 * 把记录加到列的最后面
	 *
	 * @param item DataBus
	 * @return boolean
	 */
	public boolean append(DataBus item) {
		int len = size;
		// Capacity is ensured before the write. If growth would pass 1000 slots, the exception
		// leaves the list unchanged.
		ensureCapacity(len + 1);
		nodes[len] = item;
		size++;
		return true;
	}

	public boolean appendAll(DataBus[] array) {
		// An empty array adds nothing and returns false.
		int numNew = array.length;
		int len = size;
		ensureCapacity(len + numNew);
		System.arraycopy(array, 0, nodes, len, numNew);
		size += numNew;
		return numNew != 0;
	}

	/**
	 * 插入子模型
	 *
	 * @param index int
	 * @param item  DataBus
	 */
	public void insert(int index, DataBus item) {

		// index == size is allowed and appends at the end.
		if ((index > size) || (index < 0)) {
			throw new IndexOutOfBoundsException("记录越界，记录数量[" + String.valueOf(size) + "]，增加的记录编号：" + String.valueOf(index));
		}
		ensureCapacity(size + 1);
		// 新位置后的元素后移
		System.arraycopy(nodes, index, nodes, index + 1, size - index);
		nodes[index] = item;
		size++;
	}

	/**
	 * 实现addAll(Collection)公共方法
	 *
	 * @param item Collection
	 * @return boolean
	 */
	@Override
	public boolean addAll(Collection item) {
		// The collection is snapshotted first, so adding this list to itself copies its old
		// contents. A non-DataBus element makes arraycopy throw ArrayStoreException before size
		// changes.
		Object[] array = item.toArray();
		int numNew = array.length;
		int len = size;
		ensureCapacity(len + numNew);
		System.arraycopy(array, 0, nodes, len, numNew);
		size += numNew;
		return numNew != 0;
	}

	/**
	 * 实现addAll(int,Collection)公共方法
	 *
	 * @param index int
	 * @param item  Collection
	 * @return boolean
	 */
	@Override
	public boolean addAll(int index, Collection item) {
		if ((index > size) || (index < 0)) {
			throw new IndexOutOfBoundsException("记录越界，记录数量[" + String.valueOf(size) + "]，增加的记录编号：" + String.valueOf(index));
		}
		Object[] array = item.toArray();
		int numNew = array.length;
		int len = size;
		ensureCapacity(len + numNew);
		int numMoved = len - index;
		if (numMoved > 0) {
			// This opens a gap of numNew slots. With size 5, index 2 and 3 new items, slots 2..4
			// move to 5..7.
			System.arraycopy(nodes, index, nodes, index + numNew, numMoved);
		}
		System.arraycopy(array, 0, nodes, index, numNew);
		size += numNew;
		return numNew != 0;
	}

	/**
	 * 删除一行记录
	 *
	 * @param index int 记录位置
	 * @return DataBus 返回被删除的记录
	 */
	public DataBus removeAt(int index) {
		checkIndex(index);
		DataBus removed = nodes[index];
		int len = size - index - 1;
		if (len > 0) {
			System.arraycopy(nodes, index + 1, nodes, index, len);
		}
		// The vacated last slot is cleared so the list holds no reference to the removed record.
		nodes[--size] = null;
		return removed;
	}

	/**
	 * 删除所有与之相等的数据项
	 *
	 * @param o Object
	 * @return boolean
	 */
	@Override
	public boolean remove(Object o) {
		// Every equal record is removed, not just the first. A null argument removes nothing and
		// returns false.
		if (o != null) {
			boolean found = false;
			for (int i = 0; i < size; i++) {
				if (o.equals(nodes[i])) {
					removeAt(i);
					// 删除后下标回退，避免跳过相邻的相同记录
					i--;
					found = true;
				}
			}
			return found;
		}
		return false;
	}

	/**
	 * 删除范围数据
	 *
	 * @param fromIndex int
	 * @param toIndex   int
	 */
	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		// With size 10, from 2 and to 5, slots 5..9 move to 2..6. Slots 7..9 are then nulled,
		// leaving size 7.
		int numMoved = size - toIndex;
		System.arraycopy(nodes, toIndex, nodes, fromIndex, numMoved);
		int newSize = size - (toIndex - fromIndex);
		while (size != newSize) {
			nodes[--size] = null;
		}
	}

	@Override
	public void clear() {
		// Used slots are nulled, but the array keeps its current capacity.
		for (int i = 0; i < size; i++) {
			nodes[i] = null;
		}
		size = 0;
	}

	/**
	 * 检验下标
	 *
	 * @param index int
	 */
	protected void checkIndex(int index) {
		if (index >= size) {
			throw new IndexOutOfBoundsException("记录越界，记录数量[" + String.valueOf(size) + "]，取记录的编号：" + String.valueOf(index));
		}
	}

	/**
	 * 确保长度够长
	 *
	 * @param minCapacity int
	 */
	protected void ensureCapacity(int minCapacity) {
		int oldCapacity = this.nodes.length;
		if (minCapacity > oldCapacity) {
			DataBus[] oldArray = this.nodes;
			// Growth is 20 slots at a time, or straight to minCapacity if that is larger. From 980
			// slots, growth to 1000 succeeds; the next growth to 1020 throws.
			int newCapacity = oldCapacity + ARR_SIZE;
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			if (newCapacity > 1000) {
				throw new RuntimeException("数据量太大，超过[1000]条，请与系统维护人员联系，更换数据处理方式");
			}
			this.nodes = new DataBus[newCapacity];
			// Only the first size entries are live, so only those are copied.
			System.arraycopy(oldArray, 0, this.nodes, 0, this.size);
		}
	}

	/**
	 * 构造该数据项的拷贝，每条记录也被拷贝
	 *
	 * @return Object
	 */
	@Override
	public Object clone() {
		try {
			NodeList list = (NodeList) super.clone();
			// Each record is cloned into an array of exactly size slots. Later appends grow it
			// through ensureCapacity. pos is carried over by super.clone().
			list.nodes = new DataBus[size];
			for (int i = 0; i < this.size; i++) {
				list.nodes[i] = this.nodes[i] == null ? null : (DataBus) this.nodes[i].clone();
			}
			return list;
		} catch (CloneNotSupportedException e) {
			throw new InternalError();
		}
	}

	/**
	 * 取下一条记录，与hasNext()和remove()一起实现Iterator接口
	 *
	 * @return DataBus
	 */
	public DataBus nextNode() {
		// The list is its own iterator with one shared pos, so only one traversal can run at a
		// time.
		if (pos < size) {
			return nodes[pos++];
		} else {
			throw new NoSuchElementException("下标越界: " + pos + " / " + size);
		}
	}

	/**
	 * 实现Iterator接口的hasNext代码，遍历结束时重置位置
	 *
	 * @return boolean
	 */
	@Override
	public boolean hasNext() {
		if (pos < size) {
			return true;
		} else {
			// pos is reset only when the iterator reports exhaustion. A loop left early keeps pos
			// mid-list for the next traversal.
			pos = 0;
			return false;
		}
	}

	/**
	 * 实现Iterator接口代码
	 */
	@Override
	public void remove() {
		if (pos > 0 && pos <= size) {
			removeAt(--pos);
		} else {
			throw new NoSuchElementException("下标越界: " + pos + " / " + size);
		}
	}


	protected int pos = 0;

	/**
	 * This value is both the initial capacity and the growth step.
	 */
	private final static int ARR_SIZE = 20;	// 默认增长数
	private int size = 0;
	private DataBus[] nodes = null;
}
