/*
 * Lets MyBatis bind and read UUID columns. A UUID is handed to the driver as an object, and a
 * value read back is accepted either as a UUID or as its text form; all three read paths share
 * toUUID, so a null column stays null.
 */
package com.teltevio.clientcore.data.ibatis;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.apache.ibatis.type.BaseTypeHandler;
import org.apache.ibatis.type.JdbcType;

public class UUIDTypeHandler extends BaseTypeHandler<UUID>
{
	@Override
	public void setNonNullParameter(PreparedStatement ps, int i, UUID parameter, JdbcType jdbcType) throws SQLException
	{
		// setObject leaves the conversion to the JDBC driver, which therefore has to accept a
		// java.util.UUID parameter.
		ps.setObject(i, parameter);
	}

	@Override
	public UUID getNullableResult(ResultSet rs, String columnName) throws SQLException
	{
		return toUUID(rs.getObject(columnName));
	}

	@Override
	public UUID getNullableResult(ResultSet rs, int columnIndex) throws SQLException
	{
		return toUUID(rs.getObject(columnIndex));
	}

	@Override
	public UUID getNullableResult(CallableStatement cs, int columnIndex) throws SQLException
	{
		return toUUID(cs.getObject(columnIndex));
	}

	private static UUID toUUID(Object value)
	{
		// Drivers may return either a UUID or a string. Any other type is converted through
		// toString, and a malformed value makes UUID.fromString throw an IllegalArgumentException
		// rather than a SQLException.
		if (value == null || value instanceof UUID)
			return (UUID) value;
		return UUID.fromString(value.toString());
	}
}
