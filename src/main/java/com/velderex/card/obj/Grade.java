package com.velderex.card.obj;

import com.velderex.card.db.RecordDao;

import java.io.Serializable;
import java.util.List;

/**
 * 班级. managerId holds the teachers' user ids, comma separated; they are read from the DAO on
 * each getTeachers call.
 */
public class Grade implements Serializable {

	private transient RecordDao recordDao;
	private int id;
	private String name;
	private String managerId;
	private int status;

	public Grade(RecordDao dao, int id, String name, String managerId, int status) {
		this.recordDao = dao;
		this.id = id;
		this.name = name;
		this.managerId = managerId;
		this.status = status;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<User> getTeachers() {
		return recordDao.getTeachers(managerId);
	}
}
